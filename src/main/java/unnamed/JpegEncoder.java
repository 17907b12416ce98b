/*
 * Encodes an Image as a baseline JPEG stream. The constructor scales the quantisation tables by
 * quality and builds the Huffman code tables; encode then writes the headers, converts each 8x8
 * block of pixels to Y, Cb and Cr and passes every block to writeBlock. writeBlock runs the DCT,
 * quantises and emits the DC difference and the AC run lengths through writeValue and writeBits,
 * which share a bit buffer that byte-stuffs and finally pads the entropy data. Each call to encode
 * writes a complete file from the start marker to the end marker.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as a baseline JPEG: three components without subsampling, the standard
 * quantisation tables scaled by the quality (1..100) and the standard Huffman tables.
 */
public final class JpegEncoder {

    /** Natural (row-major) index of each coefficient in zigzag order. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    private static final int[] LUMINANCE_TABLE = {
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99
    };

    private static final int[] CHROMINANCE_TABLE = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
    };

    /**
     * Entry i counts the codes of length i + 1, and the values list the symbols in code order.
     */
    private static final int[] DC_LUMINANCE_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMINANCE_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * AC symbols hold a run of zeros in the high nibble and the value size in the low nibble; 0x00
     * ends a block and 0xF0 stands for 16 zeros.
     */
    private static final int[] AC_LUMINANCE_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_LUMINANCE_VALUES = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    private static final int[] AC_CHROMINANCE_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMINANCE_VALUES = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    /** cos((2x + 1) * u * PI / 16), indexed [u][x]. */
    private static final double[][] COSINES = new double[8][8];

    static {
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                COSINES[u][x] = Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private final Image image;
    private final OutputStream out;
    /** [0] luminance, [1] chrominance; natural order. */
    private final int[][] quant = new int[2][64];

    /** Huffman codes and lengths by symbol: DC luminance, AC luminance, DC and AC chrominance. */
    private final int[][] codes = new int[4][256];
    /**
     * Indexed by symbol; symbols that never occur keep code 0 and size 0.
     */
    private final int[][] sizes = new int[4][256];

    /**
     * Entropy bits not yet written, newest lowest; bitCount stays below 8 between calls.
     */
    private int bitBuffer;
    private int bitCount;

    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.out = out;
        if (quality < 1) {
            quality = 1;
        } else if (quality > 100) {
            quality = 100;
        }
        // The usual scaling: 50 keeps the tables, 100 makes every step 1.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        // Example: quality 75 gives scale 50, so luminance 16 becomes (16 * 50 + 50) / 100 = 8;
        // quality 10 gives scale 500 and step 80; quality 100 gives scale 0 and every step is
        // raised to 1.
        for (int i = 0; i < 64; i++) {
            quant[0][i] = clampStep((LUMINANCE_TABLE[i] * scale + 50) / 100);
            quant[1][i] = clampStep((CHROMINANCE_TABLE[i] * scale + 50) / 100);
        }
        buildCodes(0, DC_LUMINANCE_BITS, DC_VALUES);
        buildCodes(1, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        buildCodes(2, DC_CHROMINANCE_BITS, DC_VALUES);
        buildCodes(3, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);
    }

    /**
     * Keeps steps in 1..255, the range of an 8-bit table entry, and keeps writeBlock from dividing
     * by zero.
     */
    private static int clampStep(int step) {
        return step < 1 ? 1 : (step > 255 ? 255 : step);
    }

    /**
     * Assigns canonical codes by length. Example: DC luminance counts {0, 1, 5, 1, ...} give value
     * 0 the code 00, values 1 to 5 the codes 010 to 110, and value 6 the code 1110.
     */
    private void buildCodes(int table, int[] bits, int[] values) {
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < bits[length - 1]; i++) {
                codes[table][values[k]] = code;
                sizes[table][values[k]] = length;
                code++;
                k++;
            }
            code <<= 1;
        }
    }

    /**
     * Reads every pixel at once, one int each; blocks go out in raster order, each as a Y, Cb, Cr
     * triple, with DC predictions per component starting at 0.
     */
    public final void encode() throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);

        writeHeaders(width, height);

        int[] previousDc = new int[3];
        double[][] blocks = new double[3][64];
        // Resets the bit buffer so a second call starts from an empty byte.
        bitBuffer = 0;
        bitCount = 0;
        for (int by = 0; by < height; by += 8) {
            for (int bx = 0; bx < width; bx += 8) {
                // Pixels past the right or bottom edge repeat the last column or row.
                for (int y = 0; y < 8; y++) {
                    // Example: in a 10-pixel-wide image the second block column covers x 8..15,
                    // and x 10..15 all reuse column 9.
                    int row = Math.min(by + y, height - 1) * width;
                    for (int x = 0; x < 8; x++) {
                        int pixel = rgb[row + Math.min(bx + x, width - 1)];
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        int i = y * 8 + x;
                        // Y is shifted down by 128 so all three components are centred on zero; Cb
                        // and Cr come out centred already, without the usual +128 offset.
                        blocks[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        blocks[1][i] = -0.16874 * r - 0.33126 * g + 0.5 * b;
                        blocks[2][i] = 0.5 * r - 0.41869 * g - 0.08131 * b;
                    }
                }
                for (int c = 0; c < 3; c++) {
                    // Y uses quantisation and Huffman table 0, Cb and Cr table 1; the returned DC
                    // becomes the next prediction for that component.
                    previousDc[c] = writeBlock(blocks[c], c == 0 ? 0 : 1, previousDc[c]);
                }
            }
        }
        // The last byte is padded with one bits.
        if (bitCount > 0) {
            // Seven one bits always complete the pending byte, since bitCount is below 8; the bits
            // past it are dropped by the mask in writeBits.
            writeBits(0x7f, 7);
        }
        writeMarker(0xd9);
        out.flush();
    }

    /**
     * Transforms, quantises and writes one block; returns its DC value.
     */
    private int writeBlock(double[] block, int table, int previousDc) throws IOException {
        // Separable 8x8 DCT: every row is transformed into temp, then every column of temp.
        double[] temp = new double[64];
        // Rows first, then columns.
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int x = 0; x < 8; x++) {
                    sum += block[y * 8 + x] * COSINES[u][x];
                }
                // Frequency 0 takes its own scale factor and every other frequency 0.5; the column
                // pass applies the same pair.
                temp[y * 8 + u] = sum * (u == 0 ? 0.35355339059327373 : 0.5);
            }
        }
        int[] coefficients = new int[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0;
                for (int y = 0; y < 8; y++) {
                    sum += temp[y * 8 + u] * COSINES[v][y];
                }
                sum *= v == 0 ? 0.35355339059327373 : 0.5;
                // v is the vertical and u the horizontal frequency, so i is the row-major index
                // that quant and ZIGZAG use.
                int i = v * 8 + u;
                double q = sum / quant[table][i];
                // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
                coefficients[i] = (int) (q < 0 ? q - 0.5 : q + 0.5);
            }
        }

        int dcTable = table * 2;
        int acTable = dcTable + 1;
        int dc = coefficients[0];
        // DC is coded as the difference from the previous block of the same component.
        writeValue(dcTable, 0, dc - previousDc);

        int run = 0;
        // Walks the AC coefficients in zigzag order, counting zeros before each non-zero value.
        for (int k = 1; k < 64; k++) {
            int value = coefficients[ZIGZAG[k]];
            if (value == 0) {
                run++;
            } else {
                // A run above 15 does not fit the 4-bit run field, so each 16 zeros take one 0xF0;
                // e.g. 20 zeros before a 3 give one 0xF0, then symbol 0x42 for run 4 and size 2.
                while (run > 15) {
                    writeBits(codes[acTable][0xf0], sizes[acTable][0xf0]);
                    run -= 16;
                }
                writeValue(acTable, run, value);
                run = 0;
            }
        }
        // Trailing zeros end with the end-of-block symbol 0x00; a block whose last coefficient is
        // non-zero needs none.
        if (run > 0) {
            writeBits(codes[acTable][0], sizes[acTable][0]);
        }
        return dc;
    }

    /**
     * Writes the code of (run, size of value), then the value's own bits; negative values are
     * written as value - 1 in that many bits.
     */
    private void writeValue(int table, int run, int value) throws IOException {
        // size is the bit length of the magnitude: 5 gives 3, and 0 gives 0, so only the code is
        // written.
        int magnitude = value < 0 ? -value : value;
        int size = 0;
        while (magnitude > 0) {
            size++;
            magnitude >>= 1;
        }
        int symbol = (run << 4) | size;
        writeBits(codes[table][symbol], sizes[table][symbol]);
        if (size > 0) {
            // Example: value -3 has size 2 and is written as (-4) & 3 = 00, value 3 as 11, so the
            // first bit tells the sign.
            writeBits((value < 0 ? value - 1 : value) & ((1 << size) - 1), size);
        }
    }

    private void writeBits(int bits, int count) throws IOException {
        // Appends count bits below the pending ones and writes whole bytes MSB first; at most 7
        // leftover bits plus 16 new ones fit in the int.
        bitBuffer = (bitBuffer << count) | (bits & ((1 << count) - 1));
        bitCount += count;
        while (bitCount >= 8) {
            int b = (bitBuffer >> (bitCount - 8)) & 0xff;
            out.write(b);
            // A data byte 0xFF is followed by a stuffed zero.
            if (b == 0xff) {
                out.write(0);
            }
            bitCount -= 8;
        }
        // Keeps only the bits not yet written.
        bitBuffer &= (1 << bitCount) - 1;
    }

    private void writeHeaders(int width, int height) throws IOException {
        writeMarker(0xd8);

        // JFIF 1.1, no density, no thumbnail
        writeMarker(0xe0);
        // Length 16 covers itself, the identifier with its zero byte, version 1.1, units 0, a 1x1
        // density and a zero-size thumbnail.
        writeShort(16);
        out.write('J');
        out.write('F');
        out.write('I');
        out.write('F');
        out.write(0);
        out.write(1);
        out.write(1);
        out.write(0);
        writeShort(1);
        writeShort(1);
        out.write(0);
        out.write(0);

        writeMarker(0xdb);
        // Length 132: two tables, each an id byte (8-bit precision, table number t) and 64 steps
        // in zigzag order.
        writeShort(2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                out.write(quant[t][ZIGZAG[k]]);
            }
        }

        writeMarker(0xc0);
        // Frame header length 17 is 8 fixed bytes plus 3 per component; each component samples 1x1
        // (0x11) and uses quantisation table 0 for Y and 1 for the chroma.
        writeShort(17);
        out.write(8);
        writeShort(height);
        writeShort(width);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            out.write(0x11);
            out.write(c == 1 ? 0 : 1);
        }

        writeMarker(0xc4);
        // Length is 2, plus one id byte and 16 counts per table, plus all values; DC_VALUES counts
        // twice as both DC tables use it.
        writeShort(2 + 4 * 17 + DC_VALUES.length * 2 + AC_LUMINANCE_VALUES.length + AC_CHROMINANCE_VALUES.length);
        writeTable(0x00, DC_LUMINANCE_BITS, DC_VALUES);
        writeTable(0x10, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        writeTable(0x01, DC_CHROMINANCE_BITS, DC_VALUES);
        writeTable(0x11, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);

        writeMarker(0xda);
        // Scan header length 12 is 6 plus 2 per component; 0x00 picks DC and AC table 0 for Y,
        // 0x11 table 1 for the chroma.
        writeShort(12);
        out.write(3);
        for (int c = 1; c <= 3; c++) {
            out.write(c);
            out.write(c == 1 ? 0x00 : 0x11);
        }
        // Spectral range 0..63 and no successive approximation, as a baseline scan requires.
        out.write(0);
        out.write(63);
        out.write(0);
    }

    private void writeTable(int id, int[] bits, int[] values) throws IOException {
        // High nibble 0 for DC or 1 for AC, low nibble the table number, matching the selectors in
        // the scan header.
        out.write(id);
        for (int i = 0; i < 16; i++) {
            out.write(bits[i]);
        }
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
    }

    private void writeMarker(int marker) throws IOException {
        out.write(0xff);
        out.write(marker);
    }

    private void writeShort(int value) throws IOException {
        // Lengths and sizes in JPEG headers are big-endian.
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
