/* Stand-in for WebRTC's Size (part of the org.twebrtc media-engine stand-in): a width and a height. */
package org.twebrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
