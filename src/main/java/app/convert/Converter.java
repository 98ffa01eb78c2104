package app.convert;

/**
 * Converts input data to output data.
 */
public interface Converter<I, O> {
    /**
     * Converts the data.
     *
     * @param data data.
     * @return converted data.
     */
    O convert(I data);
}
