/*
 * Holds an immutable color of three double components. Equality and the hash both use
 * Double.compare and Double.hashCode, so NaN equals NaN and 0.0 differs from -0.0.
 */
package com.bellaria.ockds.data.cloud;

/**
 * An RGB color whose components default to 0.0 when absent.
 */
public final class AwsOcposColor {
    public static final AwsOcposColor$Companion Companion = new AwsOcposColor$Companion();
    public final double red;
    public final double green;
    public final double blue;

    /**
     * Bits 1, 2 and 4 of {@code mask} mark which of red, green and blue were given.
     */
    public AwsOcposColor(int mask, double red, double green, double blue) {
        // A clear bit discards the value passed in, so new AwsOcposColor(1, 0.5, 0.7, 0.9) gives
        // red 0.5 with green and blue 0.0.
        if ((mask & 1) == 0) {
            this.red = 0.0d;
        } else {
            this.red = red;
        }
        if ((mask & 2) == 0) {
            this.green = 0.0d;
        } else {
            this.green = green;
        }
        if ((mask & 4) == 0) {
            this.blue = 0.0d;
        } else {
            this.blue = blue;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AwsOcposColor)) {
            return false;
        }
        AwsOcposColor ocposColor = (AwsOcposColor) obj;
        if (Double.compare(this.red, ocposColor.red) != 0) {
            return false;
        }
        if (Double.compare(this.green, ocposColor.green) != 0) {
            return false;
        }
        return Double.compare(this.blue, ocposColor.blue) == 0;
    }

    @Override
    public int hashCode() {
        // Same as 31*(31*h(red)+h(green))+h(blue), which combines the component hashes with a
        // multiplier of 31 in field order.
        return Double.hashCode(this.blue) + ((Double.hashCode(this.green) + (Double.hashCode(this.red) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "AwsOcposColor(red=" + this.red + ", green=" + this.green + ", blue=" + this.blue + ")";
    }
}
