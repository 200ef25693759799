/*
 * A cache node pairing a dash pattern with the int from TextureFactory.createPatternTexture, which
 * LinePainter passes to its pattern draw. The texture is made in the constructor, so a GL context
 * must be current. matches checks the length first, then each cell.
 */
package com.obnolin.gl20renderer;

/** This is a cached pattern description and texture */
public class PatternEntry {

    boolean[] pattern;

    int length;

    int hash;

    PatternEntry next;

    public PatternEntry(final boolean[] pattern2, final int dashSize) {

        this.pattern = pattern2;

        this.length = dashSize;

        this.hash = TextureFactory.createPatternTexture(this.pattern, this.length, 64);

    }

    boolean matches(final boolean[] pattern2, final int dashSize) {

        if (this.length != dashSize) {

            return false;

        }
        for (int cell = 0; cell < dashSize; cell++) {

            if (this.pattern[cell] != pattern2[cell]) {

                return false;

            }

        }

        return true;

    }

}
