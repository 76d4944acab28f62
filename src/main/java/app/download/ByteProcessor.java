/*
 * Abstract callback that is given a byte array to process.
 */
package app.download;

public abstract class ByteProcessor {
    public abstract void process(byte[] bytes);
}
