/*
 * Resizes a planar YUV 4:2:0 frame (Y plane, then U, then V, each chroma plane a quarter the size
 * of Y) by nearest-neighbour sampling. scalePlane runs once per plane with the matching offsets
 * and half dimensions.
 */
package com.velriria.multimodal_dialog.util;

public class ImgScaler {
  public static byte[] scaleYuv420p(byte[] src, int srcW, int srcH, int dstW, int dstH) {
    // The chroma layout fits only when the source and destination widths and heights are all even;
    // src must hold at least srcW*srcH*3/2 bytes.
    int srcYSize = srcW * srcH;
    int srcUVSize = srcYSize / 4;
    int dstYSize = dstW * dstH;
    int dstUVSize = dstYSize / 4;
    byte[] dst = new byte[dstYSize + dstUVSize * 2];

    // Scale Y plane
    scalePlane(src, srcW, srcH, dst, dstW, dstH, 0, 0, 1);

    // Scale UV planes (planar, U follows Y and V follows U)
    int srcUOffset = srcYSize;
    int srcVOffset = srcUOffset + srcUVSize;
    int dstUOffset = dstYSize;
    int dstVOffset = dstUOffset + dstUVSize;

    int srcUWidth = srcW / 2;
    int srcUHeight = srcH / 2;
    int dstUWidth = dstW / 2;
    int dstUHeight = dstH / 2;

    // Scaling U and V
    scalePlane(src, srcUWidth, srcUHeight, dst, dstUWidth, dstUHeight, srcUOffset, dstUOffset, 1);
    scalePlane(src, srcUWidth, srcUHeight, dst, dstUWidth, dstUHeight, srcVOffset, dstVOffset, 1);

    return dst;
  }

  private static void scalePlane(byte[] src, int srcW, int srcH, byte[] dst, int dstW, int dstH, int srcOffset, int dstOffset, int stride) {
    float xScale = (float) srcW / dstW;
    float yScale = (float) srcH / dstH;

    for (int y = 0; y < dstH; y++) {
      for (int x = 0; x < dstW; x++) {
        int dstIndex = y * dstW + x + dstOffset;
        // Truncation picks the source pixel: shrinking 640 to 320 wide gives xScale 2.0, so x = 5
        // reads srcX 10.
        int srcX = (int) (x * xScale);
        int srcY = (int) (y * yScale);
        int srcIndex = (srcY * srcW + srcX) * stride + srcOffset;
        dst[dstIndex] = src[srcIndex];
      }
    }
  }

}
