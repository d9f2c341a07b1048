/*
 * Reads a packed resource file whole into a per-file cache and copies one named entry from it into
 * the shared buffer. A file begins with a four-byte little-endian index length, then 20-byte index
 * entries (a zero-padded 16-byte name, a 2-byte size and a 2-byte offset), then the entry data.
 * Callers set currentPath to one of RESOURCE_PATHS and call findChunk, which returns the byte
 * count now in buffer. release frees cached files. Most state is static, so it is shared by all
 * instances.
 */
package com.ixtenor.pixelmaster;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ixtenor.shipwrecked.ShipwreckedCanvas;

// class for reading packed resource files: an index of 16-character named entries followed by the entry data
public final class ResourceLoader {
   static final int[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};
   ShipwreckedCanvas canvas;
   public static boolean showProgress;
   static int readPos;
   /**
    * Holds the start of the last index entry examined, so a later search without reset resumes
    * there.
    */
   static int savedPos;
   int currentIndex;
   /**
    * Holds one whole file per RESOURCE_PATHS slot, filled on first use and cleared by release.
    */
   static byte[][] resourceData;
   static final String[] RESOURCE_PATHS;
   static final int[] RESOURCE_SIZES;
   public static int bytesExpected;
   public static int bytesLoaded;
   public static byte[] buffer;
   public static int chunkLength;
   static int[] chunkOffsets;
   static short[] chunkSizes;
   static byte[] chunkFilters;
   static int indexEnd;
   static char[] nameBuffer;
   public static String currentPath;
   public static boolean busy;
   public static boolean loaded;

   static {
      RESOURCE_PATHS = new String[]{"/gfx.resource", "/maps.resource", "/font.resource", "/menu.resource", "/intro.resource", "/endtro.resource"};
      RESOURCE_SIZES = new int[]{19098, 1372, 2958, 10122, 5436, 5239};
   }

   public ResourceLoader(ShipwreckedCanvas p_resource_loader_canvas) {
      this.canvas = p_resource_loader_canvas;
      resourceData = new byte[RESOURCE_PATHS.length][];
      // Every entry is copied here, so an entry's size, plus 8 with flags 0, must not exceed 2000
      // or arraycopy throws.
      buffer = new byte[2000];
      loaded = false;
      currentPath = new String();
   }

// frees the resource files whose bits are set in the mask
   public final void release(int p_release_exclude_mask) {
      bytesExpected = 0;
      bytesLoaded = 0;
      readPos = 0;
      savedPos = 0;
      if (p_release_exclude_mask != 0) {
         for (int i = 0; i < resourceData.length; ++i) {
            // Bit i clears slot i, so mask 5 frees the gfx and font files.
            if ((p_release_exclude_mask >> i & 1) != 0) {
               resourceData[i] = null;
            }
         }
      }

      System.gc();
      busy = false;
      loaded = false;
   }

//loads data into a buffer
   public final int findChunk(String p_find_chunk_name, byte p_find_chunk_flags, boolean p_find_chunk_reset_index_end) {
      boolean cached = false;
      busy = true;
      int i;
      int j;
      if (chunkOffsets == null) {
         chunkOffsets = new int[127];
         chunkSizes = new short[127];
         chunkFilters = new byte[127];
      }

      for (i = 0; i < RESOURCE_PATHS.length; ++i) {
         // The comparison is by reference, so currentPath must be the same String object taken
         // from RESOURCE_PATHS. An equal but separate string does not match.
         if (currentPath == RESOURCE_PATHS[i]) {
            currentIndex = i;
            if (resourceData[i] == null) {
               resourceData[currentIndex] = new byte[RESOURCE_SIZES[i]];
            } else {
               cached = true;
            }
            break;
         }
      }

      loaded = false;
      if (!cached) {
         loaded = true;
         busy = true;
         if (showProgress) {
            this.canvas.render(ShipwreckedCanvas.screenGraphics);
            this.canvas.flushGraphics();
         }

         try {
            InputStream resourceStream = this.getClass().getResourceAsStream(currentPath);
            DataInputStream stream = new DataInputStream(resourceStream);
            // readFully reads exactly RESOURCE_SIZES bytes. Any IOException, including one from a
            // short file, is ignored and leaves the rest of the array zero.
            stream.readFully(resourceData[currentIndex]);
            stream.close();
         } catch (IOException ex) {
         }
      }

      if (p_find_chunk_reset_index_end) {
         readPos = 0;
         // Adding 256 and masking with 255 turns each signed byte into 0..255, so -1 becomes 255.
         indexEnd = resourceData[currentIndex][readPos] + 256 & 255 | (resourceData[currentIndex][readPos + 1] + 256 & 255) << 8 | (resourceData[currentIndex][readPos + 2] + 256 & 255) << 16 | (resourceData[currentIndex][readPos + 3] + 256 & 255) << 24;
         readPos += 4;
      }

      byte nameLength = 16;
      if (nameBuffer == null) {
         nameBuffer = new char[nameLength];
      } else {
         for (i = 0; i < nameLength; ++i) {
            nameBuffer[i] = '0';
         }
      }

      // Without reset, the search restarts at the entry saved by the previous search, and indexEnd
      // keeps its earlier value.
      if (!p_find_chunk_reset_index_end) {
         readPos = savedPos;
      }

      // each index entry is 20 bytes: 16-byte name, 2-byte size, 2-byte offset
      for (i = 0; i < indexEnd; i += 20) {
         boolean matches = true;
         int nameChars = 0;
         savedPos = readPos;

         for (int pos = 0; pos < nameLength; ++pos) {
            nameBuffer[pos] = (char) resourceData[currentIndex][readPos];
            ++readPos;
            if (nameBuffer[pos] != 0) {
               ++nameChars;
            }
         }

         // All non-zero bytes are counted but only the first nameChars are compared, so a stored
         // name must start at the first byte and be padded with zeros.
         if (nameChars == p_find_chunk_name.length()) {
            for (j = 0; j < nameChars; ++j) {
               if (nameBuffer[j] != p_find_chunk_name.charAt(j)) {
                  matches = false;
                  break;
               }
            }
         } else {
            matches = false;
         }

         if (matches) {
            chunkSizes[0] = (short) (resourceData[currentIndex][readPos] + 256 & 255 | (resourceData[currentIndex][readPos + 1] + 256 & 255) << 8);
            readPos += 2;
            chunkOffsets[0] = (resourceData[currentIndex][readPos] + 256 & 255 | (resourceData[currentIndex][readPos + 1] + 256 & 255) << 8);
            readPos += 2;
            // Offsets count from the data after the index. With indexEnd 40 and offset 100, the
            // data starts at byte 144.
            chunkOffsets[0] += indexEnd + 4;
            chunkFilters[0] = p_find_chunk_flags;
            j = 0;
            // Flags 0 writes the PNG signature first and returns size plus 8. Any other flag
            // copies the raw bytes and returns size.
            if (chunkFilters[0] == 0) {
               chunkLength = chunkSizes[0] + 8;

               for (int sig = 0; sig < 8; ++sig) {
                  buffer[j + sig] = (byte) PNG_SIGNATURE[sig];
               }

               j += 8;
            } else {
               chunkLength = chunkSizes[0];
            }

            readPos = chunkOffsets[0];
            System.arraycopy(resourceData[currentIndex], readPos, buffer, j, chunkSizes[0]);
            readPos += chunkSizes[0];
            bytesLoaded += chunkSizes[0];

            if (showProgress) {
               this.canvas.render(ShipwreckedCanvas.screenGraphics);
               this.canvas.flushGraphics();
            }

            return chunkLength;
         }

         readPos += 4;
      }

      return -1;
   }
}
