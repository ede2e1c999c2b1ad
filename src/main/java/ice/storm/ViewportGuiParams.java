package ice.storm;

/**
 * GUI hints for the window of a viewport; a value holder that the host reads.
 */
public class ViewportGuiParams {
}
