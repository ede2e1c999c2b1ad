package ice.util.unit;

/**
 * A mutable length held in points (72 points = 1 inch).
 */
public class Unit {

  /**
   * Always points: one inch is 72.0 and half an inch 36.0.
   */
  private double points;

  /** A length of the given number of points. */
  public Unit(double points) {
    this.points = points;
  }

  public double getPoints() {
    return points;
  }

  public void setPoints(double points) {
    this.points = points;
  }
}
