/*
 * Holds one mutable int, output, and getEncoding maps a few specific values of it to fixed codes;
 * every unlisted value gives 0.
 */
package com.pelvario.alacdecoder;

public final class LeadingZeros {
    public int output;

    public LeadingZeros(int output)
    {
        this.output = output;
    }

    /**
     * Leaves output at 0, so getEncoding returns 0 until output is assigned.
     */
    public LeadingZeros() {
        /* no-op */
    }

    public int getEncoding()
    {
        switch (this.output)
        {
            default:
            case 0:
                return 0;
            case 0x2:
                return 10;
            case 0x5:
                return 11;
            case 0x16:
                return 0x40000000;
            case 0x17:
                return 15;
            case 0x1d:
                return 12;
            case 0x2a:
                return 16;
        }
    }
}
