/*
 * Draws straight lines into an int pixel array laid out row by row, with stride entries per row
 * and height rows. Spans are drawn either by copying a prefix of a row already filled with the
 * colour (maskRow or markerBuffer) through System.arraycopy, or by writing the colour directly.
 * drawThickLine does the setup: it stores its arguments in static fields, builds or reuses the
 * disc tables through buildWidthTable, rejects lines that lie wholly off the buffer and orders the
 * two ends. It then hands off to fillSpansX, fillSpansY or fillSpansDiagonal, which read only
 * those fields. drawTaperedLine fills a quadrilateral whose width changes along the line, caps
 * both ends with zero-length drawThickLine calls, and can repeat the fill inset by a border. All
 * state is static and shared, so tables and colour rows carry over between calls, concurrent calls
 * overwrite each other's fields, and every path returns 0.
 */
package unnamed;

/**
 * Holds no per-instance state: every member is static, so the fields below form one shared
 * context. drawThickLine must fill that context before any fill method runs.
 */
final class LineRasterizer {
    /**
     * End points of the current thick line. drawThickLine copies its arguments here and may swap
     * the two ends, so the fill methods walk x-major lines with x increasing and y-major lines
     * with y increasing.
     */
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    /**
     * Target buffer of the current call. Pixel (x, y) is at index y * stride + x, and every fill
     * method clips against stride and height before it writes.
     */
    private static int[] pixels;
    private static int stride;
    private static int height;
    /**
     * Length of leftOffsets and widths. It stays even and at least lineWidth, because
     * buildWidthTable writes 2 * ceil(lineWidth / 2) entries, which is lineWidth + 1 for an odd
     * width.
     */
    private static int spanCapacity;
    /**
     * Width whose tables are currently built. The tables are rebuilt only when this changes to a
     * value above 1, so widths 0 and 1 leave the tables of an earlier width in place.
     */
    private static int lineWidth;
    /**
     * Value that maskRow is filled with. Both public methods compare the requested colour against
     * it and refill maskRow only on a mismatch.
     */
    private static int color;
    private static int markerValue;
    /**
     * Length of maskRow and markerBuffer. It must be at least stride, since spans copied from
     * index 0 of these rows can be up to stride long.
     */
    private static int maskCapacity;
    /**
     * Left x offset of each row of a disc whose diameter is lineWidth, relative to the centre
     * column. Row i covers the centre plus leftOffsets[i] up to, but not including, the centre
     * plus widths[i]. fillSpansDiagonal turns part of this table into a ring of absolute x values
     * and rebuilds it before it returns.
     */
    private static int[] leftOffsets;
    /**
     * Exclusive right x offset of each row of the same disc. The leftward y-major branch of
     * fillSpansDiagonal uses part of it as a ring of absolute right edges, then rebuilds it from
     * leftOffsets.
     */
    private static int[] widths;
    /**
     * Row filled with color. Spans are drawn by copying a prefix of it into pixels, which is why
     * its length must cover a whole buffer row.
     */
    private static int[] maskRow;
    /**
     * Row filled with markerValue. drawTaperedLine copies from it during its border-inset second
     * pass.
     */
    private static int[] markerBuffer;

    static {
        // The tables start with room for 40 entries and the mask rows with 250; both grow on
        // demand. Because lineWidth starts at 0, the first call with a width above 1 builds the
        // tables, and color 0 matches the zeroed maskRow.
        spanCapacity = 40;
        lineWidth = 0;
        color = 0;
        // Only drawTaperedLine changes markerValue; drawThickLine refills markerBuffer with
        // whatever value it currently holds.
        markerValue = -1;
        maskCapacity = 250;
        leftOffsets = new int[spanCapacity];
        widths = new int[spanCapacity];
        maskRow = new int[maskCapacity];
        markerBuffer = new int[maskCapacity];
    }

    /**
     * Draws a line from (x0, y0) to (x1, y1), width pixels thick, in colour co, into pixelBuf of
     * rowStride columns and rowHeight rows. Widths below 2 take the one-pixel paths; wider lines
     * go to fillSpansDiagonal, which stamps a disc at each end and sweeps the disc's profile
     * between them. The arguments are stored in static fields first, so the fill methods cannot be
     * called on their own. Always returns 0.
     */
    final static int drawThickLine(final int[] pixelBuf, final int rowStride,
                                   final int rowHeight, final int x0, final int y0, final int x1, final int y1,
                                   final int width, final int co) {

        boolean slopeXMajor;

        // The tables depend only on the width, so consecutive calls with the same width skip the
        // rebuild.
        if (lineWidth != width) {
            lineWidth = width;
            if (lineWidth > 1) {
                if (lineWidth > spanCapacity) {
                    // Grows by 10 when that is enough; otherwise grows to the width rounded up to
                    // even. With capacity 40, width 45 gives 50 and width 61 gives 62. The arrays
                    // are replaced, not copied, because buildWidthTable rewrites every entry it
                    // uses.
                    spanCapacity = lineWidth < spanCapacity + 10
                            ? spanCapacity + 10 : lineWidth + (lineWidth & 1);
                    leftOffsets = null;
                    widths = null;
                    leftOffsets = new int[spanCapacity];
                    widths = new int[spanCapacity];
                }
                // Only widths above 1 need the disc tables; widths 0 and 1 are drawn without them.
                buildWidthTable();
            }
        }

        // The fill methods take no parameters and read these fields instead.
        startX = x0;
        startY = y0;
        endX = x1;
        endY = y1;
        pixels = pixelBuf;
        stride = rowStride;
        height = rowHeight;
        // Splits the width around the centre line. Width 5 gives left 2 and right 3, the same
        // split fillSpansDiagonal uses for its disc rows.
        final int left = lineWidth / 2;
        final int right = lineWidth - left;
        int result = 0;

        // Returns before anything is drawn or the colour row is touched when the bounding box,
        // widened by left and right, lies wholly outside the buffer. For example, with stride 100
        // and width 5, a line whose smaller x is 102 or more is rejected.
        if (stride + left <= (startX < endX ? startX : endX)
                || (startX < endX ? endX : startX) <= -right
                || height + left <= (startY < endY ? startY : endY)
                || (startY < endY ? endY : startY) <= -right) {
            return result;
        }

        // maskRow must be refilled when the colour changes and reallocated when a row is wider
        // than it. In either case both rows are refilled in full, and markerBuffer gets the
        // unchanged markerValue.
        if (co != color || stride > maskCapacity) {
            color = co;
            if (stride > maskCapacity) {
                maskRow = null;
                markerBuffer = null;
                // Grows by 100 when that covers the new stride, otherwise to exactly the stride.
                // For example, 250 grows to 350 for stride 300, and to 640 for stride 640.
                maskCapacity = stride < maskCapacity + 100
                        ? maskCapacity + 100 : stride;
                maskRow = new int[maskCapacity];
                markerBuffer = new int[maskCapacity];
            }
            for (int m = 0; m < maskCapacity; m++) {
                maskRow[m] = color;
                markerBuffer[m] = markerValue;
            }
        }

        final int dx;
        if (endX < startX) {
            dx = startX - endX;
        } else {
            dx = endX - startX;
        }

        final int dy;
        if (endY < startY) {
            dy = startY - endY;
        } else {
            dy = endY - startY;
        }

        // A line with dy equal to dx counts as x-major.
        if (dy <= dx) {
            slopeXMajor = true;
        } else {
            slopeXMajor = false;
        }

        // After this swap, x-major lines always run left to right and y-major lines top to bottom.
        // The fill methods rely on that when they stop clipping in the direction of travel.
        if (slopeXMajor) {
            if (endX < startX) {
                int tmp = startX;
                startX = endX;
                endX = tmp;
                tmp = startY;
                startY = endY;
                endY = tmp;
            }
        } else if (endY < startY) {
            int tmp = startX;
            startX = endX;
            endX = tmp;
            tmp = startY;
            startY = endY;
            endY = tmp;
        }

        if (lineWidth < 2) {
            // One-pixel lines go to fillSpansX when they are at least about three times wider than
            // tall, and to fillSpansY otherwise. dx * dx / (dy * dy) is integer division: dx 30,
            // dy 10 gives 9 + 1 = 10 > 9 and takes fillSpansX, while dx 29, dy 10 gives 8 + 1 = 9
            // and takes fillSpansY. A horizontal line needs dx of 4 or more to take fillSpansX.
            if (dx > dy && (
                    (dy == 0 && dx > 3) || (dy != 0 && dx * dx / (dy * dy) + 1
                            > 9))) {
                result = fillSpansX();
            } else {
                result = fillSpansY();
            }
        } else {
            // Used for widths of 2 or more, including zero-length lines, which become a single
            // disc.
            result = fillSpansDiagonal();
        }

        return result;
    }

    /**
     * Fills a line whose width changes linearly from width0 at (x0, y0) to width1 at (x1, y1), in
     * colour co, then draws round ends through drawThickLine. With border above 0, a second pass
     * fills the same shape shrunk by border on each side, copying from markerBuffer, which holds
     * mrk. Returns 0 on every path. When the quadrilateral misses the buffer, nothing is drawn,
     * not even the end caps.
     */
    final static int drawTaperedLine(int[] pixelBuf, int rowStride, int rowHeight, int x0, int y0, int x1, int y1,
                                    int width0, int width1, int co, int border, int mrk) {

		/*
		first thing we do is figure out if we need to reallocate the memory
		mask
		 */
        if (rowStride > maskCapacity) {
            // Grows to exactly rowStride. Setting color and markerValue to values that differ from
            // co and mrk forces both fill loops below to run, because the new arrays hold zeros
            // rather than the requested values.
            maskCapacity = rowStride;
            color = 1 - co;
            markerValue = 1 - mrk;
            maskRow = null;
            markerBuffer = null;
            maskRow = new int[maskCapacity];
            markerBuffer = new int[maskCapacity];
        }
        // Each row is refilled only when its cached value differs from the request, so repeated
        // calls with the same colours skip these loops.
        if (color != co) {
            color = co;
            for (int k = 0; k < maskCapacity; k++) {
                maskRow[k] = color;
            }
        }
        if (markerValue != mrk) {
            markerValue = mrk;
            for (int k = 0; k < maskCapacity; k++) {
                markerBuffer[k] = mrk;
            }
        }

        // mask is the copy source for the quadrilateral rows; the border pass switches it to
        // markerBuffer.
        int[] mask = maskRow;

        // afterwards (x1, y1) is the narrow end with width1 and (farX, farY) the wide end with width0
        int farY;
        int farX;
        // Ties fall into the else branch, so with equal widths (x0, y0) becomes the near end.
        if (width1 < width0) {
            farY = y0;
            farX = x0;
        } else {
            farY = y1;
            farX = x1;
            y1 = y0;
            x1 = x0;
            int tmp = width1;
            width1 = width0;
            width0 = tmp;
        }
        // Signed vector from the narrow end to the wide end. Only its direction shapes the corner
        // offsets, so it stays valid when the border pass moves the near end along it.
        int deltaX = farX - x1;
        int deltaY = farY - y1;
        // If this length is 0, the integer divisions below throw ArithmeticException.
        int length = FixedMath.distance(x1, y1, farX, farY);
        int result = 0;
        // result is 0 on every pass, so the loop ends only through break or return; the continue
        // below restarts it once for the border pass.
        while (result == 0) {
            int farB;
            int farA;
            int nearB;
            int nearA;
            // An odd width leaves one pixel over. It goes to the B side (nearB, farB) when deltaY
            // is at most deltaX, and to the A side otherwise; width 5 splits into 2 and 3.
            if (deltaY <= deltaX) {
                nearA = width1 >> 1;
                farA = width0 >> 1;
                farB = width0 - farA;
                nearB = width1 - nearA;
            } else {
                nearB = width1 >> 1;
                farB = width0 >> 1;
                farA = width0 - farB;
                nearA = width1 - nearB;
            }
            int unitX = (deltaX << 10) / length;
            int unitY = (deltaY << 10) / length;
            // corners of the quadrilateral: A and D at the narrow end, B and C at the wide end
            int cornerAx = x1 + nearA * deltaY / length;
            int cornerAy = y1 - nearA * deltaX / length;
            // Each corner is an end point moved by its half width along (deltaY, -deltaX) /
            // length, at right angles to the line: A and B go to one side, C and D to the other.
            // For a line along +x with deltaX 10, deltaY 0, length 10 and nearA 2, corner A sits
            // two rows above the near end.
            int cornerBx = farX + farA * deltaY / length;
            int cornerBy = farY - farA * deltaX / length;
            int cornerCx = farX - farB * deltaY / length;
            int cornerCy = farY + farB * deltaX / length;
            int cornerDx = x1 - nearB * deltaY / length;
            int cornerDy = y1 + nearB * deltaX / length;
            // This is the bounding box of the four corners. The call ends with nothing drawn when
            // maxX or maxY is 0 or less, or when minX or minY is at least rowStride or rowHeight.
            int maxX;
            if (cornerAx <= cornerBx) {
                maxX = cornerBx;
            } else {
                maxX = cornerAx;
            }
            if (maxX <= cornerCx) {
                maxX = cornerCx;
            }
            if (maxX <= cornerDx) {
                maxX = cornerDx;
            }
            if (maxX <= 0) {
                result = 0;
                break;
            }
            int minX;
            if (cornerAx >= cornerBx) {
                minX = cornerBx;
            } else {
                minX = cornerAx;
            }
            if (minX >= cornerCx) {
                minX = cornerCx;
            }
            if (minX >= cornerDx) {
                minX = cornerDx;
            }
            if (minX >= rowStride) {
                result = 0;
                break;
            }
            int maxY;
            if (cornerAy <= cornerBy) {
                maxY = cornerBy;
            } else {
                maxY = cornerAy;
            }
            if (maxY <= cornerCy) {
                maxY = cornerCy;
            }
            if (maxY <= cornerDy) {
                maxY = cornerDy;
            }
            if (maxY <= 0) {
                result = 0;
                break;
            }
            // row starts at the smallest corner y. The scan stops before maxY, so this loop never
            // fills the row holding the lowest corner.
            int row;
            if (cornerAy >= cornerBy) {
                row = cornerBy;
            } else {
                row = cornerAy;
            }
            if (row >= cornerCy) {
                row = cornerCy;
            }
            if (row >= cornerDy) {
                row = cornerDy;
            }
            if (row >= rowHeight) {
                result = 0;
                break;
            }
            if (row < rowHeight && maxY > 0) {
                for (; row < maxY; row++) {
                    // Each row starts out empty, with left at the largest int and right at its
                    // negation. A row that no edge crosses ends with daX negative and draws
                    // nothing.
                    int rowLeft = Integer.MAX_VALUE;
                    int rowRight = -Integer.MAX_VALUE;
                    if (row >= 0) {
                        if (row >= rowHeight) {
                            break;
                        }
                        // each edge variable holds the edge's x on this row, then the running maximum
                        int abX;
                        // An edge contributes only on rows between its two end y values,
                        // inclusive. A horizontal edge gives its first corner's x; its other
                        // corner is reached through the neighbouring edge that starts there.
                        if ((cornerAy < cornerBy ? cornerAy : cornerBy) <= row
                                && row <= (cornerAy < cornerBy ? cornerBy : cornerAy)) {
                            if (cornerBx == cornerAx) {
                                abX = cornerAx;
                            } else {
                                // The crossing x is interpolated in 14-bit fixed point, and the
                                // final shift applies to the whole sum. For the edge (0, 0) to (8,
                                // 4) on row 2: (2 << 14) / 4 = 8192, 8 * 8192 = 65536, and 65536
                                // >> 14 gives x = 4.
                                abX = cornerBy == cornerAy ? cornerAx
                                        : (cornerAx << 14) + (cornerBx - cornerAx)
                                        * (((row - cornerAy) << 14) / (cornerBy - cornerAy)) >> 14;
                            }
                            // The first crossing seeds rowLeft; later edges can only lower it.
                            if (abX < Integer.MAX_VALUE) {
                                rowLeft = abX;
                            }
                            if (rowRight >= abX) {
                                abX = rowRight;
                            }
                        } else {
                            abX = rowRight;
                        }
                        int bcX;
                        if ((cornerBy < cornerCy ? cornerBy : cornerCy) <= row
                                && row <= (cornerBy < cornerCy ? cornerCy : cornerBy)) {
                            if (cornerCx == cornerBx) {
                                bcX = cornerBx;
                            } else {
                                bcX = cornerCy == cornerBy ? cornerBx
                                        : (cornerBx << 14) + (cornerCx - cornerBx)
                                        * (((row - cornerBy) << 14) / (cornerCy - cornerBy)) >> 14;
                            }
                            if (bcX < rowLeft) {
                                rowLeft = bcX;
                            }
                            if (abX >= bcX) {
                                bcX = abX;
                            }
                        } else {
                            bcX = abX;
                        }
                        int cdX;
                        if ((cornerCy < cornerDy ? cornerCy : cornerDy) <= row
                                && row <= (cornerCy < cornerDy ? cornerDy : cornerCy)) {
                            if (cornerDx == cornerCx) {
                                cdX = cornerCx;
                            } else {
                                cdX = cornerDy == cornerCy ? cornerCx
                                        : (cornerCx << 14) + (cornerDx - cornerCx)
                                        * (((row - cornerCy) << 14) / (cornerDy - cornerCy)) >> 14;
                            }
                            if (cdX < rowLeft) {
                                rowLeft = cdX;
                            }
                            if (bcX >= cdX) {
                                cdX = bcX;
                            }
                        } else {
                            cdX = bcX;
                        }
                        int daX;
                        if ((cornerDy < cornerAy ? cornerDy : cornerAy) <= row
                                && row <= (cornerDy < cornerAy ? cornerAy : cornerDy)) {
                            if (cornerAx == cornerDx) {
                                daX = cornerDx;
                            } else if (cornerAy == cornerDy) {
                                daX = cornerDx;
                            } else {
                                daX = (cornerDx << 14) + (cornerAx - cornerDx)
                                        * (((row - cornerDy) << 14) / (cornerAy - cornerDy)) >> 14;
                            }
                            if (daX < rowLeft) {
                                rowLeft = daX;
                            }
                            if (cdX >= daX) {
                                daX = cdX;
                            }
                        } else {
                            daX = cdX;
                        }
                        // Only rows that reach into the buffer are drawn. The right end is
                        // inclusive, hence the increment before clamping to [0, rowStride]:
                        // crossings at x 3 and 7 copy 5 pixels starting at x 3.
                        if (daX > 0 && rowLeft < rowStride) {
                            daX++;
                            if (rowLeft < 0) {
                                rowLeft = 0;
                            }
                            if (daX > rowStride) {
                                daX = rowStride;
                            }
                            // mask holds at least rowStride entries, so any clamped span can be
                            // copied from its start.
                            System.arraycopy(mask, 0, pixelBuf, row * rowStride + rowLeft, daX - rowLeft);
                        }
                    }
                }
                // round caps at both ends
                result = drawThickLine(pixelBuf, rowStride, rowHeight, x1, y1, x1, y1, width1, mask[0]);
                // On the border pass, mask[0] is the marker value, so drawThickLine switches color
                // to it and refills maskRow with it. The next call that passes a different colour
                // refills maskRow again.
                if (result == 0) {
                    result = drawThickLine(pixelBuf, rowStride, rowHeight, farX, farY, farX, farY, width0, mask[0]);
                }
                // The inner pass reuses the loop with each half width reduced by border, leaving a
                // rim border pixels wide on each side of the first pass.
                if (border > 0) {
                    // second pass: the inner part, shrunk by the border, in the marker colour
                    int innerNearA = nearA - border;
                    int innerNearB = nearB - border;
                    // From here width0 holds the inner far width, and the divisor below uses this
                    // reduced value.
                    width0 = farA - border + (farB - border);
                    mask = markerBuffer;
                    // If twice the border exceeds the narrow width, the near end moves toward the
                    // far end by (2 * border - width1) / (width0 - width1) of the original delta
                    // and gets zero width; otherwise its width shrinks by 2 * border. For example,
                    // width1 4, border 3 and inner width0 10 move it 2/6 of the delta. Equal
                    // divisor operands throw ArithmeticException.
                    if (border * 2 > width1) {
                        x1 += (border * 2 - width1) * deltaX / (width0 - width1);
                        y1 += (border * 2 - width1) * deltaY / (width0 - width1);
                        width1 = 0;
                    } else {
                        width1 = innerNearA + innerNearB;
                    }
                    // Zeroing border makes the second pass end at the return below instead of
                    // looping again.
                    border = 0;
                    continue;
                }
                return result;
            }
            result = 0;
            break;
        }

        return result;
    }

    /**
     * Fills widths and leftOffsets with the row spans of a filled disc whose diameter is
     * lineWidth. It produces half the profile (from a fixed table below 21, computed above),
     * mirrors it, then adjusts it for odd diameters. Width 5 ends as widths 1,2,3,2,1 and
     * leftOffsets 0,-1,-2,-1,0, giving rows of 1, 3, 5, 3 and 1 pixels.
     */
    private static void buildWidthTable() {
        final int widthLimit;
        // widthLimit is lineWidth / 2 rounded up: the number of rows in the upper half, including
        // the middle row of an odd width.
        if ((lineWidth & 1) == 0) {
            widthLimit = lineWidth / 2;
        } else {
            widthLimit = (lineWidth + 1) / 2;
        }

        // Widths below 21 use fixed half-profiles, and each branch writes exactly widthLimit
        // entries counted from the top row. The caller guarantees lineWidth is above 1, so the
        // first branch serves only width 2.
        if (lineWidth < 21) {
            if (lineWidth < 3) {
                widths[0] = 1;
            } else if (lineWidth < 5) {
                widths[0] = 1;
                widths[1] = 2;
            } else if (lineWidth < 7) {
                widths[0] = 1;
                widths[1] = 2;
                widths[2] = 3;
            } else if (lineWidth < 9) {
                widths[0] = 2;
                widths[1] = 3;
                widths[3] = 4;
                widths[2] = 4;
            } else if (lineWidth < 11) {
                widths[0] = 2;
                widths[1] = 3;
                widths[2] = 4;
                widths[4] = 5;
                widths[3] = 5;
            } else if (lineWidth < 13) {
                widths[0] = 2;
                widths[1] = 4;
                widths[3] = 5;
                widths[2] = 5;
                widths[5] = 6;
                widths[4] = 6;
            } else if (lineWidth < 15) {
                widths[0] = 2;
                widths[1] = 4;
                widths[2] = 5;
                widths[4] = 6;
                widths[3] = 6;
                widths[6] = 7;
                widths[5] = 7;
            } else if (lineWidth < 17) {
                widths[0] = 2;
                widths[1] = 4;
                widths[2] = 5;
                widths[3] = 6;
                widths[5] = 7;
                widths[4] = 7;
                widths[7] = 8;
                widths[6] = 8;
            } else if (lineWidth < 19) {
                widths[0] = 3;
                widths[1] = 5;
                widths[2] = 6;
                widths[3] = 7;
                widths[5] = 8;
                widths[4] = 8;
                widths[8] = 9;
                widths[7] = 9;
                widths[6] = 9;
            } else {
                widths[0] = 3;
                widths[1] = 6;
                widths[2] = 7;
                widths[3] = 8;
                widths[6] = 9;
                widths[5] = 9;
                widths[4] = 9;
                widths[9] = 10;
                widths[8] = 10;
                widths[7] = 10;
            }
        } else {
            // half-widths of a disc, found by integer square root in 12-bit fixed point
            int target;
            int widthSum = 0;

            // For each upper-half row x, finds the largest w with w * w * 4096 below target, that
            // is w * w < x * (2 * widthLimit - 1 - x) + widthLimit - 0.25. widthSum is not reset,
            // because target grows with x across the half, so each search resumes from the last
            // result. For widthLimit 11, row 0: target 44032, w reaches 4 (65536 is not below),
            // then drops to 3.
            for (int x = 0; x < widthLimit; x++) {
                target = (x << 12) * (widthLimit * 2 - 1 - x) + (
                        widthLimit << 12) - 1024;
                while ((widthSum << 12) * widthSum < target) {
                    widthSum++;
                }
                widthSum--;
                widths[x] = widthSum;
            }
        }

        // The lower half repeats the upper half in reverse, making 2 * widthLimit symmetric rows;
        // width 4 goes from 1,2 to 1,2,2,1.
        for (int x = 0; x < widthLimit; x++) {
            widths[widthLimit + x] = widths[widthLimit - 1 - x];
        }

        // For an even width, each row spans -w to w - 1, 2w pixels centred between two columns.
        for (int x = 0; x < widthLimit * 2; x++) {
            leftOffsets[x] = -widths[x];
        }

        // For an odd width, moving each left end in by one gives 2w - 1 pixels centred on the
        // column. Shifting the lower half up one entry drops the duplicated middle row, leaving
        // lineWidth rows.
        if ((lineWidth & 1) != 0) {
            for (int x = 0; x < widthLimit * 2; x++) {
                leftOffsets[x] = leftOffsets[x] + 1;
            }
            for (int x = 0; x < widthLimit; x++) {
                leftOffsets[widthLimit - 1 + x] = leftOffsets[widthLimit + x];
                widths[widthLimit - 1 + x] = widths[widthLimit + x];
            }
        }
    }

    /**
     * Draws a one-pixel line that is much wider than tall, with startX <= endX, as one horizontal
     * run per row copied from maskRow. A fixed-point error accumulator picks each run length, so
     * runs differ by at most one pixel and together cover all dx + 1 columns. Always returns 0.
     */
    private static int fillSpansX() {
        final int numPixels;
        if (endX < startX) {
            numPixels = 1 + startX - endX;
        } else {
            numPixels = 1 + endX - startX;
        }
        final int numLines;
        if (endY < startY) {
            numLines = 1 + startY - endY;
        } else {
            numLines = 1 + endY - startY;
        }
        int overflowStep = numPixels / numLines;
        // fractional part of the slope in 20-bit fixed point
        int weight = (numPixels << 20) / numLines - (overflowStep << 20);
        // normalStep becomes the slope rounded to nearest and overflowStep its other integer
        // neighbour. weight becomes the distance from the slope to normalStep, so it never exceeds
        // one half (524288 out of 1 << 20).
        int normalStep;
        if (weight > 524288) {
            weight = 1048576 - weight;
            normalStep = overflowStep + 1;
        } else {
            normalStep = overflowStep;
            overflowStep++;
        }
        final int complement = 1048576 - weight;

        final int stepY;
        if (endY < startY) {
            stepY = -1;
        } else {
            stepY = 1;
        }
        // rows leaves out the last row, which the code after the loop draws up to endX, so
        // rounding cannot end the line short of or past its end point.
        final int rows = endY < startY ? startY - endY : endY - startY;

        int currX = startX;
        int currY = startY;
        // error starts at half of complement and gains weight on each normal run; once error +
        // weight reaches 1 << 20, an overflow run is taken and complement is subtracted. Trace for
        // dx 10, dy 3 from x 0: 11 / 4 gives normalStep 3, overflowStep 2, weight 262144,
        // complement 786432 and error 393216. The runs come out 3, 3, 2, and the final row covers
        // x 8 to 10.
        int error = complement >> 1;
        int i = 0;
        int nextX;
        while (true) {
            if (i >= rows) {
                nextX = currX;
                break;
            }
            if (error + weight >= 1048576) {
                nextX = currX + overflowStep;
                error -= complement;
            } else {
                nextX = currX + normalStep;
                error += weight;
            }
            // Breaking out of skipRow skips a row that is not yet on the buffer but keeps
            // stepping. A plain break ends the loop once the line has left the buffer in its
            // direction of travel, since no later row can come back.
            skipRow:
            {
                if (stepY < 0) {
                    if (currY >= height) {
                        break skipRow;
                    }
                    if (currY < 0) {
                        break;
                    }
                } else {
                    if (currY < 0) {
                        break skipRow;
                    }
                    if (currY >= height) {
                        break;
                    }
                }
                // Runs ending at or left of x 0 are skipped. A run starting at or past stride ends
                // the loop, because x only grows. Each run is clamped to [0, stride).
                if (nextX > 0) {
                    if (stride <= currX) {
                        break;
                    }
                    if (currX < 0) {
                        currX = 0;
                    }
                    final int pixelOffset = stride * currY + currX;
                    final int span = (nextX > stride ? stride : nextX) - currX;
                    System.arraycopy(maskRow, 0, pixels, pixelOffset, span);
                }
            }
            i++;
            currY += stepY;
            currX = nextX;
        }
        // The last row goes from where the runs stopped to endX inclusive, clipped. After an early
        // break, either currY or nextX is still outside the buffer, so this test also skips the
        // tail.
        if (nextX < endX + 1 && currY >= 0 && currY < height && nextX < stride) {
            if (nextX < 0) {
                nextX = 0;
            }
            int rightEndX;
            if (endX + 1 < stride) {
                rightEndX = endX + 1;
            } else {
                rightEndX = stride;
            }
            System.arraycopy(maskRow, 0, pixels,
                    stride * currY + nextX, rightEndX - nextX);
        }
        return 0;
    }

    /**
     * Draws the one-pixel lines that fillSpansX does not take. When dx + 1 is at least dy + 1 it
     * writes one horizontal run per row; otherwise it writes one vertical run per column. Run
     * lengths use the same fixed-point error scheme as fillSpansX, the colour is written directly
     * with short runs unrolled, and a zero-length line writes its single pixel. Always returns 0.
     */
    private static int fillSpansY() {
        int numLines = (endY < startY ? startY - endY : endY - startY) + 1;
        int numPixels;
        if (endX < startX) {
            numPixels = startX - endX;
        } else {
            numPixels = endX - startX;
        }

        // numPixels is incremented inside the test, so both counts are now lengths in pixels; only
        // a one-pixel line fails the test.
        if (++numPixels >= 2 || numLines >= 2) {
            int direction;
            // For steep lines the counts are swapped, so numPixels is always the longer count and
            // each step is a run along the major axis.
            if (numLines <= numPixels) {
                direction = 1;
            } else {
                direction = 2;
                int tmp = numLines;
                numLines = numPixels;
                numPixels = tmp;
            }
            // fractional part of the slope in 20-bit fixed point
            int weight = (numPixels << 20) / numLines - (numPixels / numLines << 20);
            int overflowStep = numPixels / numLines;
            int normalStep;
            if (weight > 524288) {
                normalStep = overflowStep + 1;
                weight = 1048576 - weight;
            } else {
                normalStep = overflowStep;
                overflowStep++;
            }
            final int complement = 1048576 - weight;

            if (direction == 1) {
                // one horizontal run per row
                int stepY;
                // Uses the same per-row stepping and clipping as fillSpansX. Each break first sets
                // x to nextX, so the tail test below fails whether the loop stopped on an
                // off-buffer row or on x reaching stride.
                if (endY < startY) {
                    stepY = -1;
                } else {
                    stepY = 1;
                }
                int rows = endY < startY ? startY - endY : endY - startY;
                int y = startY;
                int x = startX;
                int error = complement >> 1;
                int row = 0;
                while (row < rows) {
                    int nextX;
                    if (error + weight >= 1048576) {
                        error -= complement;
                        nextX = x + overflowStep;
                    } else {
                        error += weight;
                        nextX = x + normalStep;
                    }
                    skipRow:
                    {
                        if (stepY < 0) {
                            if (y >= height) {
                                break skipRow;
                            }
                            if (y < 0) {
                                x = nextX;
                                break;
                            }
                        } else {
                            if (y < 0) {
                                break skipRow;
                            }
                            if (y >= height) {
                                x = nextX;
                                break;
                            }
                        }
                        if (nextX > 0) {
                            if (stride <= x) {
                                x = nextX;
                                break;
                            }
                            if (x < 0) {
                                x = 0;
                            }
                            int offset = stride * y + x;
                            int span = (nextX > stride ? stride : nextX) - x;
                            // Runs of 1 to 3 pixels are written one by one and longer runs in a
                            // loop; both produce the same pixels.
                            if (span == 1) {
                                pixels[offset] = color;
                            } else if (span == 2) {
                                pixels[offset] = color;
                                pixels[offset + 1] = color;
                            } else if (span == 3) {
                                pixels[offset] = color;
                                pixels[offset + 1] = color;
                                pixels[offset + 2] = color;
                            } else {
                                int end = span + offset;
                                for (; offset < end; offset++) {
                                    pixels[offset] = color;
                                }
                            }
                        }
                    }
                    row++;
                    y += stepY;
                    x = nextX;
                }
                // The final row goes from x to endX inclusive, clipped to the buffer.
                if (x < stride && x < endX + 1 && y >= 0 && y < height) {
                    int rowStart = y * stride;
                    int offset = rowStart + (x < 0 ? 0 : x);
                    int end = (endX + 1 > stride ? stride : endX + 1) + rowStart;
                    if (end == offset + 1) {
                        pixels[offset] = color;
                        return 0;
                    }
                    if (end == offset + 2) {
                        pixels[offset] = color;
                        pixels[offset + 1] = color;
                        return 0;
                    }
                    if (end == offset + 3) {
                        pixels[offset] = color;
                        pixels[offset + 1] = color;
                        pixels[offset + 2] = color;
                        return 0;
                    }
                    for (; offset < end; offset++) {
                        pixels[offset] = color;
                    }
                }
                return 0;
            }

            // one vertical run per column
            int stepX;
            // Steep case: after drawThickLine's swap, startY <= endY, so y only grows and the loop
            // ends once y reaches height, while x moves by stepX in either direction.
            if (endX < startX) {
                stepX = -1;
            } else {
                stepX = 1;
            }
            int columns = endX < startX ? startX - endX : endX - startX;
            int error = complement >> 1;
            int x = startX;
            int y = startY;
            int column = 0;
            // Example dy 9, dx 2 from (0, 0): the counts swap to 3 columns and 10 rows, giving
            // normalStep 3, overflowStep 4 and weight 349525. Both loop columns get 3 rows (error
            // 699050, then 1048575), and the tail writes the last 4 rows.
            while (column < columns && y < height) {
                int run;
                if (error + weight >= 1048576) {
                    error -= complement;
                    run = overflowStep;
                } else {
                    error += weight;
                    run = normalStep;
                }
                skipColumn:
                {
                    // A run wholly above row 0 only advances y. A run that starts above row 0 is
                    // cut there, and one that crosses height is cut at height, so y + run never
                    // exceeds height. Either way y ends where the uncut run would.
                    if (y + run <= 0) {
                        y = run + y;
                    } else {
                        if (y < 0) {
                            run += y;
                            y = 0;
                        }
                        if (y + run > height) {
                            run = height - y;
                        }
                        // A column left of 0 on a rightward line, or at or past stride on a
                        // leftward one, is not yet visible and only advances y. The opposite case
                        // means the line has left the buffer, so the loop stops.
                        if (stepX > 0) {
                            if (x < 0) {
                                y += run;
                                break skipColumn;
                            }
                            if (x >= stride) {
                                break;
                            }
                        } else {
                            if (x < 0) {
                                break;
                            }
                            if (x >= stride) {
                                y += run;
                                break skipColumn;
                            }
                        }
                        int offset = stride * y + x;
                        // Runs of 1 to 6 pixels are unrolled; each pixel lies stride entries below
                        // the one before.
                        if (run == 1) {
                            pixels[offset] = color;
                        } else if (run == 2) {
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                        } else if (run == 3) {
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                        } else if (run == 4) {
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                        } else if (run == 5) {
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                        } else if (run == 6) {
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                            offset += stride;
                            pixels[offset] = color;
                        } else {
                            int a = 0;
                            while (a < run) {
                                pixels[offset] = color;
                                a++;
                                offset += stride;
                            }
                        }
                        y += run;
                    }
                }
                column++;
                x += stepX;
            }
            // The tail column goes from y to endY inclusive, cut at row 0 and at height.
            if (y < height && y < endY + 1 && x < stride && x >= 0) {
                if (y < 0) {
                    y = 0;
                }
                int run;
                if (endY + 1 < height) {
                    run = endY + 1 - y;
                } else {
                    run = height - y;
                }
                int offset = stride * y + x;
                if (run == 1) {
                    pixels[offset] = color;
                    return 0;
                }
                if (run == 2) {
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    return 0;
                }
                if (run == 3) {
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    return 0;
                }
                if (run == 4) {
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    return 0;
                }
                if (run == 5) {
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    return 0;
                }
                if (run == 6) {
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    offset += stride;
                    pixels[offset] = color;
                    return 0;
                }
                int a = 0;
                while (a < run) {
                    pixels[offset] = color;
                    a++;
                    offset += stride;
                }
            }
            return 0;
        }
        // Reached only when both counts are 1. For width 1, drawThickLine's bounds test keeps this
        // pixel inside the buffer.
        pixels[startY * stride + startX] = color;

        return 0;
    }

    /**
     * Draws lines of width 2 or more from the disc tables. For a longer line, it first draws the
     * start-cap rows outside the ring straight from the disc. It then sweeps the body with a ring
     * buffer that holds one edge per row while the other edge follows the fixed-point advance, and
     * finishes the far end from the disc shifted by the total advance. x-major lines sweep row by
     * row; y-major lines sweep column by column, with separate branches for rightward and leftward
     * slopes. Tables changed during the sweep are rebuilt before returning 0.
     */
    private static int fillSpansDiagonal() {
        // drawing (and active in the y-major part) drops to 0 once the line has left the buffer in
        // its direction of travel, which skips every later phase.
        int drawing = 1;
        int left = lineWidth / 2;
        int right = lineWidth - left;
        int dy;
        if (endY < startY) {
            dy = startY - endY;
        } else {
            dy = endY - startY;
        }
        int dx;
        if (endX < startX) {
            dx = startX - endX;
        } else {
            dx = endX - startX;
        }
        // A line whose ends are at most one pixel apart on both axes is drawn as a single disc at
        // the start point by the code at the end.
        if (dx >= 2 || dy >= 2) {
            int direction;
            int minorLength;
            int majorLength;
            // minorLength and majorLength count pixels, so dx 10, dy 3 gives 11 and 4, with steps
            // of 2 or 3.
            if (dx >= dy) {
                direction = 1;
                minorLength = dy + 1;
                majorLength = dx + 1;
            } else {
                direction = 2;
                majorLength = dy + 1;
                minorLength = dx + 1;
            }
            int normalStep = majorLength / minorLength;
            // fractional part of the slope in 20-bit fixed point
            int weight = majorLength * 1048576 / minorLength - 1048576 * normalStep;
            int overflowStep;
            if (weight > 524288) {
                weight = 1048576 - weight;
                // Post-increment: overflowStep takes the floor and normalStep the floor plus one,
                // the same rounding as fillSpansX.
                overflowStep = normalStep++;
            } else {
                overflowStep = normalStep + 1;
            }
            int complement = 1048576 - weight;
            // number of cap rows before the body of the line starts
            int capRows;
            // Scans the lower half of the disc profile from its last row upward and stops at the
            // first row whose width exceeds the next outer row's by no more than normalStep. For
            // width 20 with normalStep 1, the last widths are 3, 6, 7: 6 > 3 + 1 continues, and 7
            // <= 6 + 1 stops at 2. Widths up to 3 use 1, and the scan stops at right.
            if (lineWidth > 3) {
                for (capRows = 1; capRows < right; capRows++) {
                    if (widths[lineWidth - (capRows + 1)] <= widths[lineWidth - capRows] + normalStep) {
                        break;
                    }
                }
            } else {
                capRows = 1;
            }

            // x-major sweep with startX <= endX; stepY gives the vertical direction. firstLeft and
            // firstRight are the disc's edges on row capRows - 1, the first ring row.
            if (direction == 1) {
                int firstLeft = leftOffsets[capRows - 1];
                int firstRight;
                // Except for widths 3, 5 and 6, the right edge is taken one pixel inside the disc.
                // shrunk is 1 exactly when that inset applied; it makes the body skip lastRow and
                // moves the end disc one pixel left.
                if (lineWidth != 3 && lineWidth != 5 && lineWidth != 6) {
                    firstRight = widths[capRows - 1] - 1;
                } else {
                    firstRight = widths[capRows - 1];
                }
                int shrunk;
                if (firstRight < widths[capRows - 1]) {
                    shrunk = 1;
                } else {
                    shrunk = 0;
                }
                // Table entries ringStart to ringEnd, lineWidth - 2 * capRows + 2 of them, become
                // a ring of absolute left edges. Rows outside this range belong to the start and
                // end caps.
                int ringEnd = lineWidth - capRows;
                int ringStart = capRows - 1;
                int stepY;
                if (endY < startY) {
                    stepY = -1;
                } else {
                    stepY = 1;
                }
                // Places the first and last body rows relative to startY and endY: for width 5
                // with capRows 1, the body starts at startY - 2 going down and at startY + 2 going
                // up.
                int endRowOffset;
                if (endY < startY) {
                    endRowOffset = right - capRows;
                } else {
                    endRowOffset = capRows - left - 1;
                }
                // The write index starts at one end of the ring and the read index at the other,
                // and both move by stepY. An edge written now is read again after as many rows as
                // the ring has entries.
                int writeIndex = stepY < 0 ? ringStart : ringEnd;
                int readIndex;
                if (stepY < 0) {
                    readIndex = ringEnd;
                } else {
                    readIndex = ringStart;
                }
                // Converts the ring entries to absolute x; the restore loop at the end of this
                // branch undoes the change.
                for (int index = capRows - 1; index <= lineWidth - capRows; index++) {
                    leftOffsets[index] += startX;
                }
                int capEnd = stepY < 0 ? ringEnd : ringStart;
                int capIndex = stepY < 0 ? lineWidth - 1 : 0;
                // Start cap: table rows outside the ring, from the disc's top row downward or its
                // bottom row upward, centred on startX.
                int y = stepY < 0 ? startY + right - 1 : startY - left;
                for (; capIndex != capEnd; capIndex += stepY) {
                    // A row already past the buffer edge in the direction of travel ends all
                    // drawing; rows not yet on the buffer are skipped by the test below.
                    if (stepY > 0 && height <= y || stepY < 0 && y < 0) {
                        drawing = 0;
                        break;
                    }
                    int spanLeft = startX + leftOffsets[capIndex];
                    int spanRight = startX + widths[capIndex];
                    if ((stepY <= 0 || y >= 0) && (stepY >= 0 || y < height) && spanRight >= 0) {
                        if (spanLeft < 0) {
                            spanLeft = 0;
                        }
                        if (spanRight > stride) {
                            spanRight = stride;
                        }
                        if (spanLeft < spanRight) {
                            System.arraycopy(maskRow, 0, pixels, stride * y + spanLeft, spanRight - spanLeft);
                        }
                    }
                    y += stepY;
                }
                int advance;
                if (drawing == 1) {
                    int leftStart = startX + firstLeft;
                    int rightStart = startX + firstRight;
                    int lastRow = endY + endRowOffset;
                    y = startY + endRowOffset;
                    // advance accumulates the centre's horizontal shift, adding overflowStep or
                    // normalStep per row by the error scheme of fillSpansX. It is updated before
                    // the row is drawn.
                    int error = complement >> 1;
                    advance = 0;
                    while (true) {
                        if (stepY < 0 && y < 0 || stepY > 0 && y >= height) {
                            drawing = 0;
                            break;
                        }
                        if (error + weight >= 1048576) {
                            advance += overflowStep;
                            error -= complement;
                        } else {
                            advance += normalStep;
                            error += weight;
                        }
                        // With shrunk set, the body stops before drawing lastRow. The end-disc
                        // loops below start from the same y either way.
                        if (y == lastRow && shrunk != 0) {
                            break;
                        }
                        // Each body row runs from a left edge stored in the ring to the current
                        // right edge, rightStart + advance.
                        int spanLeft = leftOffsets[readIndex];
                        int spanRight = rightStart + advance;
                        if (y >= 0 && y < height && spanLeft < stride && spanRight >= 0) {
                            if (spanLeft >= stride) {
                                drawing = 0;
                                break;
                            }
                            if (spanLeft < 0) {
                                spanLeft = 0;
                            }
                            if (spanRight > stride) {
                                spanRight = stride;
                            }
                            if (spanLeft < spanRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + spanLeft, spanRight - spanLeft);
                            }
                        }
                        if (y == lastRow) {
                            break;
                        }
                        writeIndex += stepY;
                        readIndex += stepY;
                        if (writeIndex < ringStart) {
                            writeIndex = ringEnd;
                        } else if (writeIndex > ringEnd) {
                            writeIndex = ringStart;
                        }
                        if (readIndex < ringStart) {
                            readIndex = ringEnd;
                        } else if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        // Stores this row's left edge for the row one ring length later.
                        leftOffsets[writeIndex] = leftStart + advance;
                        y += stepY;
                    }
                } else {
                    advance = 0;
                }
                if (shrunk != 0) {
                    advance--;
                }
                // End disc, downward: ring rows whose right edges come from widths shifted by
                // startX + advance, while their left edges are still read from the ring.
                if (drawing == 1 && stepY >= 0) {
                    int index = ringStart;
                    while (index <= ringEnd) {
                        if (y >= height || leftOffsets[readIndex] >= stride) {
                            drawing = 0;
                            break;
                        }
                        if (y >= 0) {
                            int spanLeft = leftOffsets[readIndex];
                            if (spanLeft < 0) {
                                spanLeft = 0;
                            }
                            int spanRight = startX + advance + widths[index];
                            if (spanRight > stride) {
                                spanRight = stride;
                            }
                            if (spanLeft < spanRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + spanLeft, spanRight - spanLeft);
                            }
                        }
                        readIndex += stepY;
                        if (readIndex < ringStart) {
                            readIndex = ringEnd;
                        } else if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        index++;
                        y += stepY;
                    }
                } else if (drawing == 1) {
                    // Upward version of the loop above, walking the ring entries from ringEnd back
                    // to ringStart.
                    int index = ringEnd;
                    while (index >= ringStart) {
                        if (y < 0 || leftOffsets[readIndex] >= stride) {
                            drawing = 0;
                            break;
                        }
                        if (y < height) {
                            int spanLeft = leftOffsets[readIndex];
                            if (spanLeft < 0) {
                                spanLeft = 0;
                            }
                            int spanRight = startX + advance + widths[index];
                            if (spanRight > stride) {
                                spanRight = stride;
                            }
                            if (spanLeft < spanRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + spanLeft, spanRight - spanLeft);
                            }
                        }
                        readIndex += stepY;
                        if (readIndex < ringStart) {
                            readIndex = ringEnd;
                        } else if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        index--;
                        y += stepY;
                    }
                }
                // With capRows above 1, the end cap has rows outside the ring, and they are drawn
                // from the disc shifted by startX + advance. Going down, ringStart is reused as
                // the loop bound lineWidth.
                if (drawing == 1 && ringStart > 0) {
                    int index;
                    int row;
                    if (stepY < 0) {
                        row = endY - left;
                        index = 0;
                    } else {
                        index = ringEnd + 1;
                        ringStart = lineWidth;
                        row = endY - left + index;
                    }
                    while (index < ringStart) {
                        int spanLeft = startX + advance + leftOffsets[index];
                        if (row >= height || spanLeft >= stride) {
                            break;
                        }
                        if (row >= 0) {
                            if (spanLeft < 0) {
                                spanLeft = 0;
                            }
                            int spanRight = startX + advance + widths[index];
                            if (spanRight >= stride) {
                                spanRight = stride;
                            }
                            if (spanLeft < spanRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * row + spanLeft, spanRight - spanLeft);
                            }
                        }
                        index++;
                        row++;
                    }
                }
                // restore the offset table
                for (int index = 0; index < lineWidth; index++) {
                    // Rebuilds leftOffsets from the untouched widths table using the same relation
                    // buildWidthTable left, so the next call with this width can reuse both
                    // tables.
                    leftOffsets[index] = (lineWidth & 1) == 0 ? -widths[index] : 1 - widths[index];
                }
                return 0;
            }

            // y-major sweep. capRight and capTop bound the ring rows relative to startY, and an
            // odd width moves capTop down one. For width 20 with capRows 2: capRight 5 and capTop
            // -6, so ring entries 4 to 15 cover rows startY - 6 to startY + 5.
            int capRight = widths[lineWidth - capRows] - 1;
            int capTop = -capRight - 1;
            if ((lineWidth & 1) != 0) {
                capTop++;
            }
            int widen;
            // Uses the same width exception as the x-major inset. When widen is 1, the stored edge
            // of each column's last row moves one pixel further along the slope.
            if (lineWidth != 3 && lineWidth != 5 && lineWidth != 6) {
                widen = 1;
            } else {
                widen = 0;
            }
            // Start cap: disc rows from startY - left down to, but not including, startY + capTop.
            // A row at or past height stops everything.
            int capY = startY - left;
            int capIndex = 0;
            int active;
            while (true) {
                if (capY >= startY + capTop) {
                    active = 1;
                    break;
                }
                if (height <= capY) {
                    active = 0;
                    break;
                }
                int spanLeft = startX + leftOffsets[capIndex];
                int spanRight = startX + widths[capIndex];
                // Only the edge on the side the line moves toward is tested against the buffer;
                // the clamps and the spanLeft < spanRight test handle the rest.
                if (capY >= 0 && (endX > startX || spanLeft < stride) && (endX < startX || spanRight > 0)) {
                    if (spanLeft < 0) {
                        spanLeft = 0;
                    }
                    if (spanRight >= stride) {
                        spanRight = stride;
                    }
                    if (spanLeft < spanRight) {
                        System.arraycopy(maskRow, 0, pixels, stride * capY + spanLeft, spanRight - spanLeft);
                    }
                }
                capY++;
                capIndex++;
            }
            int y = startY + capTop;
            // Rightward and vertical steep lines use a ring in leftOffsets. Because this branch
            // returns, only leftward lines reach the widths-ring branch below with active 1.
            if (active == 1 && y < height && endX >= startX) {
                int ringEnd = left + capRight;
                int ringStart = left + capTop;
                for (int ringIndex = left + capTop; ringIndex <= ringEnd; ringIndex++) {
                    leftOffsets[ringIndex] += startX;
                }
                // spanLeft is the absolute left edge of the ring's last row and spanRight the
                // right edge of its first; both move one column right at the end of every column.
                int spanLeft = leftOffsets[ringEnd];
                int spanRight = startX + widths[left + capTop];
                int row = capTop;
                int readIndex = ringStart;
                int writeIndex = ringEnd;
                int target = 0;
                int error = complement >> 1;
                // One pass per column from startX to endX - 1. target is the relative row where
                // the column's run ends, advanced by the error scheme of fillSpansY.
                for (int column = 0; startX + column < endX; column++) {
                    if (error + weight >= 1048576) {
                        error -= complement;
                        target += overflowStep;
                    } else {
                        error += weight;
                        target += normalStep;
                    }
                    y = startY + row;
                    // Draws the rows up to the column's last row, from the ring's left edge to
                    // spanRight.
                    while (row <= target + capTop) {
                        if (y >= height || leftOffsets[readIndex] >= stride) {
                            active = 0;
                            break;
                        }
                        // On a column's last row, the spans step one column right before the row
                        // is drawn, so the step shows on this row.
                        if (row == target + capTop) {
                            spanLeft++;
                            spanRight++;
                            if (widen == 1) {
                                leftOffsets[writeIndex]++;
                            }
                        }
                        if (y >= 0) {
                            if (leftOffsets[readIndex] >= stride) {
                                active = 0;
                                break;
                            }
                            int clippedLeft = leftOffsets[readIndex];
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            int clippedRight;
                            if (spanRight > stride) {
                                clippedRight = stride;
                            } else {
                                clippedRight = spanRight;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        writeIndex++;
                        readIndex++;
                        if (writeIndex > ringEnd) {
                            writeIndex = ringStart;
                        }
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        // Stores spanLeft, the current left edge, for the row one ring length
                        // later.
                        leftOffsets[writeIndex] = spanLeft;
                        row++;
                        y++;
                    }
                }
                if (active == 1) {
                    y = startY + row;
                    // Rows after the last column, down to endY + capTop, keep the final span.
                    while (row <= endY - startY + capTop) {
                        int clippedLeft = leftOffsets[readIndex];
                        if (y >= height || clippedLeft >= stride) {
                            active = 0;
                            break;
                        }
                        if (y >= 0) {
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            int clippedRight;
                            if (spanRight > stride) {
                                clippedRight = stride;
                            } else {
                                clippedRight = spanRight;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        writeIndex++;
                        readIndex++;
                        if (writeIndex > ringEnd) {
                            writeIndex = ringStart;
                        }
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        leftOffsets[writeIndex] = spanLeft;
                        row++;
                        y++;
                    }
                }
                if (active == 1) {
                    // End disc: ring rows left + capTop + 1 to ringEnd take their right edges from
                    // the disc at endX, and their left edges still from the ring.
                    y = endY + capTop + 1;
                    for (row = left + capTop + 1; row <= ringEnd; row++) {
                        int clippedLeft = leftOffsets[readIndex];
                        if (y >= height || clippedLeft >= stride) {
                            active = 0;
                            break;
                        }
                        if (y >= 0) {
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            int clippedRight = endX + widths[row];
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        readIndex++;
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        y++;
                    }
                }
                if (active == 1) {
                    // The remaining disc rows below the ring take both edges from the disc at
                    // endX; row carries over from the loop above as a table index.
                    for (; row < lineWidth; row++) {
                        if (y >= 0) {
                            int clippedLeft = endX + leftOffsets[row];
                            if (y >= height || clippedLeft >= stride) {
                                break;
                            }
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            int clippedRight = endX + widths[row];
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        y++;
                    }
                }
                // restore the offset table
                for (int index = 0; index < lineWidth; index++) {
                    // Rebuilds leftOffsets from the untouched widths table so the tables match
                    // buildWidthTable's output again.
                    leftOffsets[index] = (lineWidth & 1) == 0 ? -widths[index] : 1 - widths[index];
                }
                return 0;
            }
            // Mirrors the rightward branch: widths becomes the ring of absolute right edges, and
            // the spans step one column left per column.
            if (active == 1 && y < height) {
                int ringEnd = left + capRight;
                int ringStart = left + capTop;
                int firstLeft = leftOffsets[ringStart];
                int firstRight = widths[ringEnd];
                for (int ringIndex = left + capTop; ringIndex <= ringEnd; ringIndex++) {
                    widths[ringIndex] += startX;
                }
                int spanLeft = firstLeft + startX;
                int spanRight = startX + firstRight;
                int row = capTop;
                int readIndex = ringStart;
                int writeIndex = ringEnd;
                int target = 0;
                int error = complement >> 1;
                for (int column = 0; endX + column < startX; column++) {
                    if (error + weight >= 1048576) {
                        error -= complement;
                        target += overflowStep;
                    } else {
                        error += weight;
                        target += normalStep;
                    }
                    y = startY + row;
                    while (row <= target + capTop) {
                        // Each row runs from spanLeft to the right edge stored in the ring. A
                        // stored edge at or left of 0 means the line has left the buffer on the
                        // left.
                        int clippedRight = widths[readIndex];
                        if (y >= height || clippedRight <= 0) {
                            active = 0;
                            break;
                        }
                        if (row == target + capTop) {
                            spanLeft--;
                            spanRight--;
                            if (widen == 1) {
                                widths[writeIndex]--;
                            }
                        }
                        if (y >= 0 && spanLeft < stride) {
                            int clippedLeft;
                            if (spanLeft < 0) {
                                clippedLeft = 0;
                            } else {
                                clippedLeft = spanLeft;
                            }
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        writeIndex++;
                        readIndex++;
                        if (writeIndex > ringEnd) {
                            writeIndex = ringStart;
                        }
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        // Stores the current right edge for the row one ring length later.
                        widths[writeIndex] = spanRight;
                        row++;
                        y++;
                    }
                }
                if (active == 1) {
                    y = startY + row;
                    while (row <= endY - startY + capTop) {
                        int clippedRight = widths[readIndex];
                        if (y >= height || clippedRight <= 0) {
                            active = 0;
                            break;
                        }
                        if (y >= 0) {
                            int clippedLeft;
                            if (spanLeft < 0) {
                                clippedLeft = 0;
                            } else {
                                clippedLeft = spanLeft;
                            }
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        writeIndex++;
                        readIndex++;
                        if (writeIndex > ringEnd) {
                            writeIndex = ringStart;
                        }
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        widths[writeIndex] = spanRight;
                        row++;
                        y++;
                    }
                }
                if (active == 1) {
                    y = endY + capTop + 1;
                    for (row = left + capTop + 1; row <= ringEnd; row++) {
                        int clippedRight = widths[row];
                        if (y >= height || clippedRight <= 0) {
                            active = 0;
                            break;
                        }
                        if (y >= 0) {
                            // leftOffsets is not changed in this branch, so it still holds disc
                            // offsets relative to the centre.
                            int clippedLeft = endX + leftOffsets[row];
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        readIndex++;
                        if (readIndex > ringEnd) {
                            readIndex = ringStart;
                        }
                        y++;
                    }
                }
                if (active == 1) {
                    for (; row < lineWidth; row++) {
                        int clippedRight = widths[row] + endX;
                        if (y >= height || clippedRight <= 0) {
                            break;
                        }
                        if (y >= 0) {
                            int clippedLeft = endX + leftOffsets[row];
                            if (clippedLeft < 0) {
                                clippedLeft = 0;
                            }
                            if (clippedRight > stride) {
                                clippedRight = stride;
                            }
                            if (clippedLeft < clippedRight) {
                                System.arraycopy(maskRow, 0, pixels, stride * y + clippedLeft, clippedRight - clippedLeft);
                            }
                        }
                        y++;
                    }
                }
                // restore the width table
                for (int index = 0; index < lineWidth; index++) {
                    // Rebuilds widths from leftOffsets, the inverse of the relation used to
                    // rebuild leftOffsets.
                    widths[index] = (lineWidth & 1) == 0 ? -leftOffsets[index] : 1 - leftOffsets[index];
                }
            }
            return 0;
        }
        // very short line: draw a single dot of the line's width
        int y = startY - left;
        // Draws a disc of lineWidth rows centred on the start point, skipping rows above the
        // buffer and stopping at height.
        for (int index = 0; index < lineWidth && y < height; index++, y++) {
            if (y >= 0) {
                int spanLeft = startX + leftOffsets[index];
                int spanRight = startX + widths[index];
                // Built table rows always have spanLeft below spanRight, so after these tests and
                // the clamps the copy stays inside the row.
                if (spanLeft < stride && spanRight > 0) {
                    if (spanLeft < 0) {
                        spanLeft = 0;
                    }
                    if (spanRight >= stride) {
                        spanRight = stride;
                    }
                    System.arraycopy(maskRow, 0, pixels, stride * y + spanLeft, spanRight - spanLeft);
                }
            }
        }
        return 0;
    }
}
