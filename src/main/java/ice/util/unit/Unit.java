package ice.util.unit;

/**
 * A mutable length held in points (72 points = 1 inch), also readable and writable
 * in millimetres and inches.
 */
public class Unit {

  public static final int POINTS = 0;
  public static final int MILLIMETERS = 1;
  public static final int INCHES = 2;

  private double points;

  /** A length of value points. */
  public Unit(double points) {
    this.points = points;
  }

  /** A length of value in the given unit: POINTS, MILLIMETERS or INCHES. */
  public Unit(double value, int unit) {
    switch (unit) {
    case POINTS: setPoints(value); break;
    case MILLIMETERS: setMillimeters(value); break;
    case INCHES: setInches(value); break;
    default: throw new IllegalArgumentException();
    }
  }

  public double getPoints() {
    return points;
  }

  public void setPoints(double points) {
    this.points = points;
  }

  public double getMillimeters() {
    return points * 25.4 / 72.0;
  }

  public void setMillimeters(double mm) {
    points = mm * 72.0 / 25.4;
  }

  public double getInches() {
    return points / 72.0;
  }

  public void setInches(double inches) {
    points = inches * 72.0;
  }
}
