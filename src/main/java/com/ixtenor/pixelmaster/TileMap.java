package com.ixtenor.pixelmaster;

// this is the main base of the game graphics
// tiles set up in a 2d array. fixed horizontal and vertical view size is declared. offset stored for scrolling.
// tiles are 22x22 pixels.
// dirty flag set up so only changed areas are repainted
public final class TileMap {
   /**
    * Tiles are stored row-major in map coordinates, at index y * mapWidth + x. The dirty and
    * markers arrays cover only the view and are indexed (y - viewY) * viewWidth + (x - viewX).
    */
   public byte[] tiles;
   public int mapWidth;
   public int mapHeight;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int pixelWidth;
   public int pixelHeight;

   /**
    * A non-zero entry means the view cell must be repainted. nextCell clears it when it reports
    * the cell.
    */
   byte[] dirty;
   int cursorX;
   int cursorY;
   public int blockThreshold;
   public byte[] markers;

   public TileMap(int p_mapWidth, int p_mapHeight, int p_viewWidth, int p_viewHeight) {
      this.mapWidth = p_mapWidth;
      this.mapHeight = p_mapHeight;
      this.viewWidth = p_viewWidth;
      this.viewHeight = p_viewHeight;
      this.tiles = new byte[p_mapWidth * p_mapHeight]; //create arrays
      this.dirty = new byte[p_viewWidth * p_viewHeight];
      this.markers = new byte[p_viewWidth * p_viewHeight];
      for (int i = 0; i < this.viewWidth * this.viewHeight; i++) {
         this.dirty[i] = 1;  //set all dirty flags to 1 as default
      }
      this.pixelWidth = this.viewWidth * 22; //declare pixel sizes based on tile dimensions
      this.pixelHeight = this.viewHeight * 22;
   }

// steps the cursor through the view; returns tile | x << 6 | y << 18, with bit 31 set if the cell was dirty, or -1 at the end
   public final int nextCell() {
      int dirtyBit = 0;
      int entry;
      // reset sets the cursor to -1, so the next call starts again at the view's top-left cell
      // instead of advancing.
      if (this.cursorX == -1) {
         this.cursorX = this.viewX;
         this.cursorY = this.viewY;
         // Packs tile | viewX << 6 | viewY << 18. Example: tile 5 at view cell (3,2) gives 5 + 192
         // + 524288 = 524485. Tile numbers must stay in 0..63 and view x in 0..4095, or the fields
         // overlap.
         entry = this.tiles[this.cursorY * this.mapWidth + this.cursorX] | this.cursorX - this.viewX << 6 | this.cursorY - this.viewY << 18;
      } else {
         ++this.cursorX;
         // Wraps to the first column of the next view row.
         if (this.cursorX - this.viewX == this.viewWidth) {
            this.cursorX = this.viewX;
            ++this.cursorY;
         }

         // Once past the last view row, the call returns -1. Call reset to walk the view again.
         if (this.cursorY - this.viewY == this.viewHeight) {
            entry = -1;
         } else {
            entry = this.tiles[this.cursorY * this.mapWidth + this.cursorX] | this.cursorX - this.viewX << 6 | this.cursorY - this.viewY << 18;
         }
      }

      // The flag is cleared as it is reported, so a cell comes back dirty only once per marking.
      if (entry != -1 && this.dirty[(this.cursorY - this.viewY) * this.viewWidth + (this.cursorX - this.viewX)] != 0) {
         dirtyBit = 1;
         this.dirty[(this.cursorY - this.viewY) * this.viewWidth + (this.cursorX - this.viewX)] = 0;
      }

      // Bit 31 makes a dirty result negative. The end marker -1 never has it added, so callers
      // must test for -1 before treating a negative value as dirty.
      return entry | dirtyBit << 31;
   }

   public final byte getTile(int p_get_tile_x, int p_get_tile_y) {
      // Coordinates are relative to the view. Anything outside the view gives -1.
      return (byte)(p_get_tile_x >= 0 && p_get_tile_x < this.viewWidth && p_get_tile_y >= 0 && p_get_tile_y < this.viewHeight ? this.tiles[(this.viewY + p_get_tile_y) * this.mapWidth + (this.viewX + p_get_tile_x)] : -1);
   }

   public final byte getTileOffset(int p_get_tile_x, int p_get_tile_y, int p_get_tile_offset_x, int p_get_tile_offset_y) {
      // Only the offset is checked against the view size. The base (x,y) is a map position and is
      // used unchecked.
      return (byte)(p_get_tile_offset_x >= 0 && p_get_tile_offset_x < this.viewWidth && p_get_tile_offset_y >= 0 && p_get_tile_offset_y < this.viewHeight ? this.tiles[(p_get_tile_y + p_get_tile_offset_y) * this.mapWidth + (p_get_tile_x + p_get_tile_offset_x)] : -1); //catch for tile pointing outside of viewable area
   }
//both can return -1 as a null tile value if outside of map area

   public final void setTile(int p_set_tile_x, int p_set_tile_y, byte p_set_tile_number) {
      // Map coordinates, with no bounds check. The dirty list is not touched, so call markCell for
      // the change to be repainted.
      this.tiles[p_set_tile_y * this.mapWidth + p_set_tile_x] = p_set_tile_number;
   }

   public final void setTileOffset(int p_set_tile_x, int p_set_tile_y, int p_set_tile_offset_x, int p_set_tile_offset_y, byte p_set_tile_number) {
      this.tiles[(p_set_tile_y + p_set_tile_offset_y) * this.mapWidth + (p_set_tile_x + p_set_tile_offset_x)] = p_set_tile_number;
   }

//set up repainting of current tiles onscreen
// flag determines if the whole view is marked dirty
   public final void reset(boolean p_reset_flag) {
      // -1 makes nextCell restart from the view's top-left cell.
      this.cursorY = -1;
      this.cursorX = -1;
      if (p_reset_flag) {  // reset whole screen
         for (int i = 0; i < this.viewWidth * this.viewHeight; i++) {
            this.dirty[i] = 1;
         }
      }

   }
//updates dirty list so that only areas needing update are redrawn.
   public final void markCorners(int x1, int y1, int x2, int y2) {
      // Pixel coordinates within the view. If any coordinate is negative, nothing is marked.
      if (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0) {
         // Row start index in the dirty list. Example: y1 = 50 with viewWidth 10 gives row 2,
         // index 20.
         int i = y1 / 22 * this.viewWidth;
         int j = y2 / 22 * this.viewWidth;
         int k = x1 / 22;
         int l = x2 / 22;
         // Only the whole array length is checked. A column past viewWidth lands in the following
         // row instead of being dropped.
         if (i + k >= 0 && i + k < this.dirty.length) {
            this.dirty[i + k] = 1;
         }

         if (j + l >= 0 && j + l < this.dirty.length) {
            this.dirty[j + l] = 1;
         }

         if (i + l >= 0 && i + l < this.dirty.length) {
            this.dirty[i + l] = 1;
         }

         if (j + k >= 0 && j + k < this.dirty.length) {
            this.dirty[j + k] = 1;
         }

      }
   }
//updates dirty list so that only areas needing update are redrawn
   public final void markRect(int p_mark_rect_x1, int p_mark_rect_y1, int p_mark_rect_x2, int p_mark_rect_y2) {
      // The right and bottom edges become exclusive tile bounds through the +1, then get clamped
      // to the view. Example: x1 = 30, x2 = 50 marks columns 1 and 2.
      int left = p_mark_rect_x1 / 22;
      int top = p_mark_rect_y1 / 22;
      int right = p_mark_rect_x2 / 22 + 1;
      int bottom = p_mark_rect_y2 / 22 + 1;
      if (left < 0) {
         left = 0;
      }

      if (top < 0) {
         top = 0;
      }

      if (right > this.viewWidth) {
         right = this.viewWidth;
      }

      if (bottom > this.viewHeight) {
         bottom = this.viewHeight;
      }

      for (int i = top; i < bottom; ++i) {
         for (int j = left; j < right; ++j) {
            this.dirty[i * this.viewWidth + j] = 1;
         }
      }

   }
//marks a cell for redraw using tile coords
   public final void markCell(int p_mark_cell_x, int p_mark_cell_y) {
      int x = p_mark_cell_x;
      int y = p_mark_cell_y;
      // Out-of-range coordinates mark the nearest edge cell rather than being ignored.
      if (p_mark_cell_x <= 0) {
         x = 0;
      }

      if (x >= this.viewWidth) {
         x = this.viewWidth - 1;
      }

      if (y < 0) {
         y = 0;
      }

      if (y >= this.viewHeight) {
         y = this.viewHeight - 1;
      }

      this.dirty[y * this.viewWidth + x] = 1;
   }

//check if tile is blocked using pixel coords
   public final boolean isBlocked(int p_is_blocked_x1, int p_is_blocked_y1, int p_is_blocked_x2, int p_is_blocked_y2) {
      // Pixel box within the view. The four corner tiles are tested, and any tile at or above
      // blockThreshold blocks. Tiles compare as signed bytes.
      if (this.tiles[(this.viewY + p_is_blocked_y1 / 22) * this.mapWidth + (this.viewX + p_is_blocked_x1 / 22)] >= this.blockThreshold) {
         return true;
      } else if (this.tiles[(this.viewY + p_is_blocked_y1 / 22) * this.mapWidth + (this.viewX + p_is_blocked_x2 / 22)] >= this.blockThreshold) {
         return true;
      } else if (this.tiles[(this.viewY + p_is_blocked_y2 / 22) * this.mapWidth + (this.viewX + p_is_blocked_x2 / 22)] >= this.blockThreshold) {
         return true;
      } else {
         return this.tiles[(this.viewY + p_is_blocked_y2 / 22) * this.mapWidth + (this.viewX + p_is_blocked_x1 / 22)] >= this.blockThreshold;
      }
   }

//returns the first non-zero marker found at the corners of the given pixel box, or 0
   public final byte getMarker(int p_get_marker_x1, int p_get_marker_y1, int p_get_marker_x2, int p_get_marker_y2) {
      // Corners are tried in the order top-left, top-right, bottom-right, bottom-left. Only the
      // upper bound is clamped, so coordinates must not be negative.
      byte marker = 0;
      int col = p_get_marker_x1 / 22;
      if (col >= this.viewWidth) {
         col = this.viewWidth - 1;
      }

      int row = p_get_marker_y1 / 22;
      if (row >= this.viewHeight) {
         row = this.viewHeight - 1;
      }

      marker = this.markers[row * this.viewWidth + col];
      if (marker != 0) {
         return marker;
      } else {
         col = p_get_marker_x2 / 22;
         if (col >= this.viewWidth) {
            col = this.viewWidth - 1;
         }

         marker = this.markers[row * this.viewWidth + col];
         if (marker != 0) {
            return marker;
         } else {
            row = p_get_marker_y2 / 22;
            if (row >= this.viewHeight) {
               row = this.viewHeight - 1;
            }

            marker = this.markers[row * this.viewWidth + col];
            if (marker != 0) {
               return marker;
            } else {
               col = p_get_marker_x1 / 22;
               if (col >= this.viewWidth) {
                  col = this.viewWidth - 1;
               }

               marker = this.markers[row * this.viewWidth + col];
               if (marker != 0) {
                  return marker;
               } else {
                  return 0;
               }
            }
         }
      }
   }
}
