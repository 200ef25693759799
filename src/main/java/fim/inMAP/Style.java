/*
 * Holds one map layer's drawing style and decodes it from a big-endian byte record with readFrom,
 * which fills the scale ranges, metadata keys and a block specific to area, line, text or icon
 * layers. Decoding uses a cursor over the record shared by the private read helpers, so those
 * reads must run in record order. After decoding, the renderer calls updateScaledSizes and
 * updateRealSizes with the current scale. These derive scaled line widths and font size, fading
 * area colours and icon alpha, and extruded area height from the decoded values. Most scale
 * arithmetic is fixed point with 15 fractional bits, so 32768 stands for 1.0.
 */
package fim.inMAP;

import fim.rendering.LabelStyle;

import unnamed.ColorBlend;
import unnamed.MathUtil;
import unnamed.TextUtils2;

public class Style {
   public static final byte LAYER_TYPE_AREA = 1;
   public static final byte LAYER_TYPE_LINE = 2;
   public static final byte LAYER_TYPE_TEXT = 3;
   public static final byte LAYER_TYPE_ICON = 4;
   public static final float SLANTH_ITALIC = 15.0F;
   public static final boolean USE_3D_WALL_SHADING = false;
   /**
    * Memo for computeInterpolation, shared by every Style instance; Integer.MIN_VALUE makes the
    * first call compute a fresh value.
    */
   private static int cachedScale = Integer.MIN_VALUE;
   private static int cachedScaleValue;
   public Object[] META_DATA_CONTAINERS;
   public String[] META_DATA_KEYS;
   /**
    * Kept equal to minLineLength squared by setMinLineLength; changing minLineLength directly
    * would leave it stale.
    */
   int minLineLengthSquared;
   public int areaColor;
   public boolean areaSmoothEdge;
   public int areaWallColor;
   private int styleMinScale;
   private int styleMaxScale;
   private boolean scaleInterpolated;
   private int fontFlags;
   public int fontColor;
   public boolean fontHasShield;
   public String fontName;
   public int fontShieldBackgroundColor;
   public int fontShieldBorderColor;
   public int fontSize;
   /**
    * Record and cursor used only while readFrom runs; every read helper advances dataPosition past
    * the bytes it consumed.
    */
   private byte[] rawData;
   private int dataPosition;
   /**
    * Precomputed toSqrtScale values of the clamped style scale bounds; they are the end points of
    * the interpolation in computeInterpolation.
    */
   private int styleMinScaleSqrt;
   public int iconAlpha;
   private int styleMaxScaleSqrt;
   public byte layerType;
   public boolean[] lineAntialiasing;
   public int[] lineColors;
   public byte[] lineEndStyles;
   public boolean[][] linePatterns;
   public byte[] lineWidths;
   public int maxScale;
   public int minScale;
   public int poiCategory;
   public int priority;
   public int realAreaColor;
   public int realAreaWallColor;
   public int scaledFontSize;
   public byte[] scaledLineWidths;
   public boolean textRotationAllowed;
   private int minLineLength = 1;
   public String name;
   public boolean enabled;
   public int fontAxisRatio;
   public int areaHeight;
   public int realAreaHeight;
   public int areaHeightMinScaleStart;
   public int areaHeightMinScaleEnd;
   public LabelStyle textStyle;
   public float fontSlanth;
   public boolean fontIsOutlined;
   public int fontOutlineColor;

   public Style() {
      this.name = "";
      this.enabled = true;
      this.fontAxisRatio = '耀';
      this.fontSlanth = 0.0F;
      this.fontIsOutlined = false;
      this.fontOutlineColor = 0;
      this.areaHeight = 0;
      this.realAreaHeight = 0;
      this.areaHeightMinScaleStart = 0;
      this.areaHeightMinScaleEnd = 0;
      this.textStyle = new LabelStyle(null, -16777216, 15);
   }

   public int getPriority() {
      return this.priority;
   }

   /**
    * Collapses a line layer with two or more strokes into one stroke that keeps only the last
    * colour, width and end style, with antialiasing off. It returns early, leaving every stroke,
    * if any stroke has a dash pattern. Smooth area edges are switched off for every layer type.
    */
   void reduceToLastLine() {
      this.areaSmoothEdge = false;
      if (this.layerType == LAYER_TYPE_LINE) {
         int colorCount = this.lineColors.length;
         if (colorCount >= 2) {
            for(int idx = 0; idx < colorCount; ++idx) {
               if (this.linePatterns[idx] != null) {
                  return;
               }
            }

            int idx = colorCount - 1;
            this.lineColors = new int[]{this.lineColors[idx]};
            this.lineWidths = new byte[]{this.lineWidths[idx]};
            this.scaledLineWidths = new byte[1];
            this.linePatterns = new boolean[][]{null};
            this.lineEndStyles = new byte[]{this.lineEndStyles[idx]};
            this.lineAntialiasing = new boolean[]{false};
         }
      }

   }

   /**
    * Stores the squared length too, so callers can compare squared distances without taking a
    * square root.
    */
   public void setMinLineLength(int minLineLength) {
      this.minLineLength = minLineLength;
      this.minLineLengthSquared = minLineLength * minLineLength;
   }

   public int getMinLineLength() {
      return this.minLineLength;
   }

   /**
    * Decodes one style starting at offset and returns the offset just past it, so a caller can
    * read styles back to back. The header gives its own length, and each type block gives its own
    * length as well. The cursor is reset to those lengths after each part, so trailing bytes the
    * code does not read are skipped.
    */
   int readFrom(byte[] data, int offset, MapFile mapFile, float density) throws Exception {
      this.rawData = data;
      this.dataPosition = offset;
      int start = this.dataPosition;
      int headerLength = this.readInt();
      this.layerType = (byte)this.readUByte();
      this.priority = this.readUByte();
      int scaleLow = this.readInt();
      int scaleHigh = this.readInt();
      // A stored upper bound of zero means no upper limit.
      scaleHigh = scaleHigh == 0 ? Integer.MAX_VALUE : scaleHigh;
      this.minScale = (int)ScaleUtil.metresToScale(1.0D / (double)scaleLow, density);
      this.maxScale = (int)ScaleUtil.metresToScale(1.0D / (double)scaleHigh, density);
      // The two converted values are exchanged, so minScale comes from the second stored field and
      // maxScale from the first.
      double swap = (double)this.minScale;
      this.minScale = this.maxScale;
      this.maxScale = (int)swap;
      // A range of zero to zero is widened to cover every scale.
      if (this.minScale == 0 && this.maxScale == 0) {
         this.minScale = 0;
         this.maxScale = Integer.MAX_VALUE;
      }

      // find the zoom level the layer starts at, to decide whether it fades in
      int scaleIndex = 0;
      int scaleCount = mapFile.zoomScales.length;

      // Advances while minScale + 1 is below the zoom scale at the index, stopping at the last
      // index. For example, with zoom scales {4000, 2000, 1000} and minScale 1500, it stops at
      // index 2.
      for(int nextScale = this.minScale + 1; scaleIndex < scaleCount && !(nextScale >= mapFile.zoomScales[scaleIndex]);) {
         ++scaleIndex;
         if (scaleIndex == scaleCount - 1) {
            break;
         }
      }

      float zoomScale = mapFile.zoomScales[scaleIndex];
      // Layers whose minimum lies more than half a unit above that zoom scale fade in, which
      // enables the alpha ramps in updateIconAlpha and updateRealAreaColors.
      this.scaleInterpolated = (double)((float)this.minScale - zoomScale) > 0.5D;
      scaleLow = this.readInt();
      scaleHigh = this.readInt();
      scaleHigh = scaleHigh == 0 ? Integer.MAX_VALUE : scaleHigh;
      this.styleMinScale = (int)ScaleUtil.metresToScale(1.0D / (double)scaleLow, density);
      this.styleMaxScale = (int)ScaleUtil.metresToScale(1.0D / (double)scaleHigh, density);
      swap = (double)this.styleMinScale;
      this.styleMinScale = this.styleMaxScale;
      this.styleMaxScale = (int)swap;
      if (this.styleMinScale == 0 && this.styleMaxScale == 0) {
         this.styleMinScale = 0;
         this.styleMaxScale = Integer.MAX_VALUE;
      }

      // Both style bounds are clamped to 1..32768, so toSqrtScale never divides by zero and the
      // bounds stay within the fixed-point one.
      if (this.styleMinScale < 1) {
         this.styleMinScale = 1;
      } else if (this.styleMinScale > 32768) {
         this.styleMinScale = 32768;
      }

      if (this.styleMaxScale < 1) {
         this.styleMaxScale = 1;
      } else if (this.styleMaxScale > 32768) {
         this.styleMaxScale = 32768;
      }

      this.styleMinScaleSqrt = toSqrtScale(this.styleMinScale);
      this.styleMaxScaleSqrt = toSqrtScale(this.styleMaxScale);
      this.name = this.readString();
      this.readMetaData(mapFile);
      // Jumps to the end of the header whatever readString and readMetaData consumed.
      this.dataPosition = start + headerLength;
      if (this.layerType == LAYER_TYPE_LINE) {
         this.textRotationAllowed = true;
         int lineHeaderLength = this.readInt();
         this.fontName = this.readString();
         this.fontSize = this.readUByte();
         this.fontFlags = this.readUByte();
         this.fontColor = this.readInt();
         int lineCount = this.readUByte();
         this.lineColors = new int[lineCount];
         this.lineWidths = new byte[lineCount];
         this.scaledLineWidths = new byte[lineCount];
         this.linePatterns = new boolean[lineCount][];
         this.lineEndStyles = new byte[lineCount];
         this.lineAntialiasing = new boolean[lineCount];
         // Stroke entries start after the line header's declared length, not at the current
         // cursor.
         this.dataPosition = start + headerLength + lineHeaderLength;

         // each line entry is prefixed with its own length
         for(int line = 0; line < lineCount; ++line) {
            int lineStart = this.dataPosition;
            int lineLength = this.readInt();
            this.lineColors[line] = this.readInt();
            this.lineWidths[line] = (byte)this.readUByte();
            int patternBits = this.readInt();
            byte patternLength = (byte)this.readUByte();
            // The low patternLength bits of patternBits become the dash pattern, with bit 0 first;
            // a length of zero gives a null pattern, meaning a solid stroke.
            this.linePatterns[line] = readBitFlags(patternBits, patternLength);
            this.lineEndStyles[line] = (byte)this.readUByte();
            this.lineAntialiasing[line] = ((byte)this.readUByte()) == 1;
            this.dataPosition = lineStart + lineLength;
         }
      } else if (this.layerType == LAYER_TYPE_AREA) {
         int blockLength = this.readInt();
         this.areaColor = this.readInt();
         this.areaWallColor = computeWallColor(this.areaColor);
         this.areaSmoothEdge = this.readUByte() == 1;
         this.dataPosition = start + headerLength + blockLength;
      } else if (this.layerType == LAYER_TYPE_TEXT) {
         int blockLength = this.readInt();
         this.fontName = this.readString();
         this.fontSize = this.readUByte();
         this.fontFlags = this.readUByte();
         this.fontColor = this.readInt();
         int textFlags = this.readUByte();
         this.textRotationAllowed = (textFlags & 1) != 0;
         // Bit 0 of the text flags allows rotation, and the remaining bits shifted down give the
         // label anchor.
         this.textStyle.anchor = textFlags >> 1;
         this.dataPosition = start + headerLength + blockLength;
      } else {
         if (this.layerType != LAYER_TYPE_ICON) {
            throw new Exception("Unknown layer type (" + this.layerType + ")");
         }

         int blockLength = this.readInt();
         this.poiCategory = this.readInt();
         this.dataPosition = start + headerLength + blockLength;
      }

      // Density scaling runs last, on the raw decoded sizes, so later scale updates work on
      // density-adjusted values.
      this.computeFontFlags();
      this.applyDensityScale(density);
      return this.dataPosition;
   }

   private void applyDensityScale(float density) {
      // Sizes are defined at a density of 160, so at a density of 320 a font size of 12 becomes
      // 24.
      float scaleFactor = density / 160.0F;
      this.fontSize = (int)((float)this.fontSize * scaleFactor);
      if (this.lineWidths != null) {
         for(int idx = 0; idx < this.lineWidths.length; ++idx) {
            int width = (int)((float)this.lineWidths[idx] * scaleFactor);
            // Widths are capped at 127 because they are stored back into signed bytes.
            width = Math.min(width, 127);
            this.lineWidths[idx] = (byte)width;
         }
      }

   }

   /**
    * Only line and text layers carry font flags: bit 1 slants the font, and bits 2, 8, 16 and 4
    * set the label outline, the font outline, hidden and shadowed. Both outline colours are the
    * inverse of the font colour.
    */
   private void computeFontFlags() {
      if (this.layerType == LAYER_TYPE_LINE || this.layerType == LAYER_TYPE_TEXT) {
         this.fontSlanth = 0.0F;
         if ((this.fontFlags & 1) != 0) {
            this.fontSlanth = 15.0F;
         }

         this.textStyle.outlined = (this.fontFlags & 2) != 0;
         this.fontIsOutlined = (this.fontFlags & 8) != 0;
         this.textStyle.hidden = (this.fontFlags & 16) != 0;
         this.textStyle.shadowed = (this.fontFlags & 4) != 0;
         this.fontOutlineColor = ColorBlend.invert(this.fontColor);
         this.textStyle.invertedColor = ColorBlend.invert(this.fontColor);
      }

   }

   /**
    * Reads a two-byte entry count, then per entry a type byte and a key string. Each container
    * receives a zero of the matching boxed type; other type bytes leave a null container for that
    * key.
    */
   private void readMetaData(MapFile mapFile) throws Exception {
      char count = this.readChar();
      this.META_DATA_KEYS = new String[count];
      this.META_DATA_CONTAINERS = new Object[count];

      for(int idx = 0; idx < count; ++idx) {
         int type = this.readUByte();
         String key = this.readString();
         this.META_DATA_KEYS[idx] = key;
         // 'b' byte, 's' short, 'i' int
         if (type == 98) {
            this.META_DATA_CONTAINERS[idx] = new Byte((byte)0);
         } else if (type == 115) {
            this.META_DATA_CONTAINERS[idx] = new Short((short)0);
         } else if (type == 105) {
            this.META_DATA_CONTAINERS[idx] = 0;
         }
      }

   }

   private int readUByte() {
      return this.rawData[this.dataPosition++] & 255;
   }

   /**
    * Big-endian: the first byte read is the most significant.
    */
   private int readInt() {
      int value = (this.rawData[this.dataPosition++] & 255) << 24;
      value |= (this.rawData[this.dataPosition++] & 255) << 16;
      value |= (this.rawData[this.dataPosition++] & 255) << 8;
      value |= this.rawData[this.dataPosition++] & 255;
      return value;
   }

   private char readChar() throws Exception {
      char value = (char)(this.rawData[this.dataPosition++] << 8);
      value = (char)(value | (this.rawData[this.dataPosition++] & 255));
      return value;
   }

   /**
    * The one-byte length prefix limits strings to 255 bytes; the bytes are decoded with the
    * platform default charset.
    */
   private String readString() {
      int length = this.readUByte();
      String value = new String(this.rawData, this.dataPosition, length);
      this.dataPosition += length;
      return value;
   }

   private static boolean[] readBitFlags(int bits, int count) {
      boolean[] flags;
      if (count < 1) {
         flags = null;
      } else {
         flags = new boolean[count];

         for(int idx = 0; idx < flags.length; ++idx) {
            flags[idx] = (bits >> idx & 1) != 0;
         }
      }

      return flags;
   }

   @Override
   public String toString() {
      String result = "Name: |" + this.name + "|\n";
      result = result + "Scale span " + this.minScale + " -> " + this.maxScale + "\n";
      result = result + "Scale span style " + this.styleMinScale + " -> " + this.styleMaxScale + "\n";
      String colorHex;
      String lineColorHex;
      int width;
      byte endStyle;
      if (this.layerType == LAYER_TYPE_AREA) {
         result = result + "\tArea layer\n";
         colorHex = TextUtils2.toHexString(this.areaColor);
         result = result + "\tColor " + colorHex + "\n";
         result = result + "\tSmooth-edge: " + this.areaSmoothEdge + "\n";
      } else {
         int idx;
         if (this.layerType == LAYER_TYPE_LINE) {
            result = result + "\tLine layer\n";
            colorHex = TextUtils2.toHexString(this.fontColor);
            result = result + "\tFont name " + this.fontName + "\n";
            result = result + "\tFont color " + colorHex + "\n";

            for(idx = 0; idx < this.lineColors.length; ++idx) {
               lineColorHex = TextUtils2.toHexString(this.lineColors[idx]);
               // Stored widths are shifted right by two for display, so a stored width of 12
               // prints as 3.
               width = this.lineWidths[idx] >> 2;
               endStyle = this.lineEndStyles[idx];
               String endName;
               if (endStyle == 3) {
                  endName = "none";
               } else if (endStyle == 1) {
                  endName = "round";
               } else if (endStyle == 2) {
                  endName = "square";
               } else {
                  endName = "undefined";
               }

               result = result + "\t\tColor " + lineColorHex + " width " + width + " " + "end " + endName + "\n";
            }
         } else if (this.layerType == LAYER_TYPE_TEXT) {
            result = result + "\tText layer\n";
            colorHex = TextUtils2.toHexString(this.fontColor);
            result = result + "\tFont name " + this.fontName + "\n";
            // The text branch adds no newline here, so the priority line follows directly on the
            // same line.
            result = result + "\tFont color " + colorHex;
         } else if (this.layerType == LAYER_TYPE_ICON) {
            result = result + "\tIcon layer\n";
            result = result + "\tCategory " + this.poiCategory + "\n";
         }
      }

      result = result + "\tPriority " + this.priority;
      return result;
   }

   /**
    * Line widths are interpolated down to a floor of 1, and font sizes to a floor of 0. A line
    * layer updates its font size only when it has one, while a text layer always does. Area and
    * icon layers are left unchanged.
    */
   void updateScaledSizes(int scaleFactor) {
      int idx;
      if (this.layerType == LAYER_TYPE_LINE) {
         for(idx = 0; idx < this.lineWidths.length; ++idx) {
            int scaled = this.scale(this.lineWidths[idx], 1, scaleFactor);
            this.scaledLineWidths[idx] = (byte)scaled;
         }

         if (this.fontSize > 0) {
            this.scaledFontSize = this.scale(this.fontSize, 0, scaleFactor);
         }
      } else if (this.layerType == LAYER_TYPE_TEXT) {
         this.scaledFontSize = this.scale(this.fontSize, 0, scaleFactor);
      }

   }

   /**
    * Only area and icon layers depend on the current scale here; line and text sizes go through
    * updateScaledSizes.
    */
   void updateRealSizes(int currentScale) {
      if (this.layerType == LAYER_TYPE_AREA) {
         this.updateRealAreaHeight(currentScale);
         this.updateRealAreaColors((float)currentScale);
      } else if (this.layerType == LAYER_TYPE_ICON) {
         this.updateIconAlpha((float)currentScale);
      }

   }

   /**
    * Height is zero at or below areaHeightMinScaleEnd and full above areaHeightMinScaleStart, with
    * a linear ramp between them.
    */
   void updateRealAreaHeight(int currentScale) {
      if (this.areaHeight < 1) {
         this.realAreaHeight = 0;
      } else if (currentScale <= this.areaHeightMinScaleEnd) {
         this.realAreaHeight = 0;
      } else if (currentScale > this.areaHeightMinScaleStart) {
         this.realAreaHeight = this.areaHeight;
      } else {
         // linear ramp between the end and start scales, in 17.15 fixed point
         int range = this.areaHeightMinScaleStart - this.areaHeightMinScaleEnd;
         // For example, with start 200, end 100, height 10 and scale 150: range 100, the position
         // becomes 50, (50 << 15) / 100 = 16384, and 16384 * 10 >> 15 gives 5.
         currentScale = range - (this.areaHeightMinScaleStart - currentScale);
         this.realAreaHeight = (currentScale << 15) / range * this.areaHeight >> 15;
      }

   }

   /**
    * Icons stay fully opaque unless the layer fades in and the scale lies in the fade window,
    * where alpha follows the fraction; a fraction of 0.5 gives 127.
    */
   private void updateIconAlpha(float currentScale) {
      this.iconAlpha = 255;
      if (this.scaleInterpolated) {
         float[] fraction = new float[1];
         if (this.computeScaleFraction(fraction, currentScale)) {
            this.iconAlpha = (int)(fraction[0] * 255.0F);
         }
      }

   }

   /**
    * Fading scales only the alpha byte of both colours and keeps their low 24 colour bits. For
    * example, an alpha of 200 at a fraction of 0.5 becomes 100.
    */
   private void updateRealAreaColors(float currentScale) {
      this.realAreaColor = this.areaColor;
      this.realAreaWallColor = this.areaWallColor;
      if (this.scaleInterpolated) {
         float[] fraction = new float[1];
         if (this.computeScaleFraction(fraction, currentScale)) {
            int alpha = this.areaColor >> 24 & 255;
            int scaledAlpha = (int)(fraction[0] * (float)alpha);
            this.realAreaColor = scaledAlpha << 24 | this.areaColor & 16777215;
            this.realAreaWallColor = scaledAlpha << 24 | this.areaWallColor & 16777215;
         }
      }

   }

   /**
    * The fade window runs from minScale to 1.5 times minScale, clipped by maxScale, and outside it
    * the method returns false and leaves fraction untouched. For example, with minScale 1000 and
    * scale 1250 the fraction is 250 / 500 = 0.5.
    */
   private boolean computeScaleFraction(float[] fraction, float currentScale) {
      boolean inRange = false;
      float min = (float)this.minScale / 32768.0F;
      currentScale /= 32768.0F;
      if (currentScale < min) {
         inRange = false;
      } else if (currentScale > (float)this.maxScale / 32768.0F) {
         inRange = false;
      } else if (currentScale > min + 0.5F * min) {
         inRange = false;
      } else {
         fraction[0] = (currentScale - min) / (0.5F * min);
         inRange = true;
      }

      return inRange;
   }

   /**
    * Maps scaleFactor in styleMinScale..styleMaxScale from minValue to maxValue. Below
    * styleMinScale it gives minValue, while above styleMaxScale or at 32768 and beyond it gives
    * maxValue. At styleMinScale the interpolation is 32768, so with a range of 1..8 the result is
    * 8 - (7 * 32768 >> 15) = 1. At styleMaxScale it is 0, so the result is 8.
    */
   public int scale(int maxValue, int minValue, int scaleFactor) {
      if (scaleFactor < 32768) {
         if (scaleFactor < 1) {
            maxValue = minValue;
         } else if (scaleFactor < this.styleMinScale) {
            maxValue = minValue;
         } else if (scaleFactor <= this.styleMaxScale) {
            maxValue -= (maxValue - minValue) * this.computeInterpolation(scaleFactor) >> 15;
         }
      }

      return maxValue;
   }

   /**
    * Returns, in 15-bit fixed point, how far the scale's transformed value lies from the
    * transformed styleMaxScale, relative to the span of the two style bounds. A zero span is
    * treated as 1 to avoid dividing by zero.
    */
   private int computeInterpolation(int scale) {
      if (scale != cachedScale) {
         cachedScaleValue = toSqrtScale(scale);
         cachedScale = scale;
      }

      int range = this.styleMaxScaleSqrt - this.styleMinScaleSqrt;
      range = range == 0 ? 1 : range;
      scale = (this.styleMaxScaleSqrt - cachedScaleValue << 15) / range;
      return scale;
   }

   /**
    * Converts a scale to the nonlinear space used for interpolation, returned in 15-bit fixed
    * point.
    */
   private static int toSqrtScale(int scale) {
      double value = 3.22502656E8D / (double)scale;
      value = MathUtil.log(value, 20);
      value = Math.sqrt(value);
      return (int)(value * 32768.0D);
   }

   /**
    * Checks only the lower style bound; scales above styleMaxScale still count as visible.
    */
   public boolean visibleAtScale(double scale) {
      return scale >= (double)this.styleMinScale;
   }

   private static final int computeWallColor(int color) {
      return ColorBlend.multiply(color, 16384);
   }
}
