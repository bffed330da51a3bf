/* Stand-in for WebRTC's TextureBufferImpl (part of the org.twebrtc media-engine stand-in): a frame buffer that only has a size. */
package org.twebrtc;

public class TextureBufferImpl implements VideoFrame.Buffer {
    private final int width;
    private final int height;

    TextureBufferImpl(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Keeps only the scale size, ignoring the crop; release below frees nothing, unlike WebRTC's
     * counted references.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return new TextureBufferImpl(scaleWidth, scaleHeight);
    }

    public TextureBufferImpl flipCropAndScale(boolean flip, boolean flipAfterRotation, int cropX, int cropY,
                                              int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return new TextureBufferImpl(scaleWidth, scaleHeight);
    }

    @Override
    public void release() {
    }
}
