package network365.agora.utils;

/**
 * This class provides methods for checking the validity of method parameters.
 * If the checks are failed the methods throw an exception.
 *
 */
public class ParameterCheck {

    /** Switch that allows this class to be used or not.
     */
    protected static final boolean PARAMETER_CHECK_ENABLED = true;

    /**
     * Throws a <code>IllegalArgumentException</code> if the
     * specified object reference is not <code>null</code>.
     *
     * @param obj the object reference to check
     * @param paramName the parameter name
     */
    public static final void isNull(Object obj, String paramName) {
        // When checking is switched off the method returns without throwing, whatever obj is.
        if ( PARAMETER_CHECK_ENABLED ) {
            if (obj == null)
                return;
        } else
            return;
        // Reached only when checking is enabled and obj is not null.
        throw new IllegalArgumentException("Null argument expected: " + paramName);
    }

    /**
     * Throws a <code>IllegalArgumentException</code> if the
     * specified object reference is <code>null</code>.
     *
     * @param obj the object reference to check
     * @param paramName the parameter name
     */
    public static final void isNotNull(Object obj, String paramName) {
        if ( PARAMETER_CHECK_ENABLED ) {
            if (obj != null)
                return;
        } else
            return;
        // Reached only when checking is enabled and obj is null.
        throw new IllegalArgumentException("Null argument: " + paramName);
    }

    /**
     * A do nothing method.
     *
     * @param obj the object reference to check
     * @param paramName the parameter name
     */
    public static final void mayBeNull(Object obj, String paramName) {}

    /**
     * Throws a <code>IllegalArgumentException</code> if the specified
     * value is not present within the values array.
     *
     * @param value the value to check for
     * @param values an array of values to check value for
     * @param paramName the parameter name
     */
    public static final void isInSet(int value, int[] values, String paramName) {
        // Unlike the null checks, this ignores PARAMETER_CHECK_ENABLED. An empty values array
        // always throws, and a null array throws NullPointerException rather than
        // IllegalArgumentException.
        for (int i = 0; i < values.length; i++) {

            if (value == values[i])
                return;
        }
        throw new IllegalArgumentException("Invalid value for " + paramName);
    }
}
