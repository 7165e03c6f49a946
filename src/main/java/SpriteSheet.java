/*
 * Holds one character's frames and animations, parsed from a binary block. The block gives frame
 * sizes with optional region offsets and flags, per-animation cell lists that place frames round
 * an anchor, timed step records, a 4-bit ARGB palette of several colour columns, and run-length
 * pixel data. buildImages decodes frames in one palette column into Images stored at column *
 * frameCount + frame, after which the pixel data can be dropped; loadImages and copyImages fill
 * the same table by other means. Drawing runs from drawRecord through drawAnimation and drawCell
 * to drawFrame, each level adding offsets and XOR-ing flip bits. fillRecord, fillCell and the
 * record getters give the same geometry in fixed point shifted left by 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {// Composite animation collection, collection of frames that make up a 'character'.
	int frameCount;
	/**
	 * Present only when flag bit 2 is set; these give each frame's position inside a shared image.
	 */
	byte[] frameX;
	byte[] frameY;
	/**
	 * Width and height pairs, two unsigned bytes per frame, at 2 * frame and 2 * frame + 1.
	 */
	byte[] frameSize;
	byte[] frameFlags;
	/**
	 * Number of cells in each animation; cellStarts gives the first cell's index into anchorData.
	 */
	byte[] cellCounts;
	short[] cellStarts;
	/**
	 * One 4-byte box per animation, holding x, y, width and height relative to the anchor.
	 */
	byte[] cellData;
	byte[] anchorData;
	/**
	 * Steps per record; recordStarts gives each record's first step index into records.
	 */
	byte[] recordCounts;
	short[] recordStarts;
	byte[] records;
	/**
	 * One frame-to-frame table per remap set. Remap index 0 means none, so set k is stored at k -
	 * 1.
	 */
	short[][] remap;
	/**
	 * Stored column by column: column c holds rows colours starting at c * rows.
	 */
	int[] palette;
	int columns;
	int rows;
	/**
	 * The palette column decodeFrame uses; buildImagesWithPalette sets it only while it decodes.
	 */
	private int currentPalette; 
	short format;
	/**
	 * Used only by the packed-run format: mask picks the palette index bits and shift drops them
	 * to leave the run length.
	 */
	int mask;
	int shift;
	byte[] pixelData;
	/**
	 * Start of each frame's bytes in pixelData, read back as unsigned so offsets up to 65535 work.
	 */
	short[] pixelOffsets;
	Image[] images;
	int flags;
	/**
	 * The topmost y drawn while trackMinY is set. drawAnimation resets this to 149 and clears
	 * tracking after each call, so tracking must be turned on again before each animation to be
	 * measured.
	 */
	static int minY;
	static boolean trackMinY = false;
	
	SpriteSheet() {
	}
	 
	/**
	 * Keeps the frame count, sizes, region offsets and remap tables. With images null, drawFrame
	 * draws nothing until images are built again.
	 */
	final void release() {
		// Clear all references such that we can strip the data from the heap.
		this.frameSize = null;
		this.cellCounts = null;
		this.cellStarts = null;
		this.cellData = null;
		this.anchorData = null;
		this.recordCounts = null;
		this.recordStarts = null;
		this.records = null;
		this.palette = null;
		this.pixelData = null;
		this.pixelOffsets = null;
		if(this.images != null){
			for(int x=0;x<this.images.length;x++){
				this.images[x] = null;
			}
		}
		
		this.images = null;
		ResourceUtil.collectGarbage();
		Thread.yield();
	}

	/**
	 * parse catches its own exceptions, so a truncated block leaves the fields read so far, and
	 * remap is still allocated.
	 */
	SpriteSheet(byte[] data, int remapCount) {
		try{
			parse(data,0);
			remap = new short[remapCount][];			
		} catch (Exception e){
		}
		ResourceUtil.collectGarbage();
	}
	
	/**
	 * Reads little-endian fields in this order: header, frame table, the cell section if flag
	 * 0x100 is set, the record section if flag 0x10000 is set, then palette, format and pixel
	 * data. Each step moves location on by the bytes it consumed, so the sections must be read in
	 * exactly this order.
	 */
	private void parse(byte[] data, int offset) {
		try{
		ResourceUtil.collectGarbage();	
		int location = offset;
		
		// Skips two header bytes that are not kept.
		location ++;
		location ++;
		// LE
	    this.flags =  (data[location++]&0xff)
                      +((data[location++]&0xff)<<8)
                      +((data[location++]&0xff)<<16)
                      +((data[location++]&0xff)<<24);
		  
		// UNSIGNED SHORTS ARE LE

		this.frameCount =  (data[location++]&0xff)+((data[location++]&0xff)<<8);

		// Do we have any frames?
		if(frameCount > 0){
			if((flags & 2) != 0){
				// frames are regions of a shared image
				frameX = new byte[frameCount];
				frameY = new byte[frameCount];
			}
			if((flags & 4) != 0){
				// we have flags
				this.frameFlags = new byte[frameCount];
			}

			// Sizes are present for every frame, whatever the flags.
			frameSize  = new byte[frameCount<<1];

			for(int x=0;x<frameCount;x++){
				if((flags & 4) != 0){
					// we have flags.

					this.frameFlags[x] = data[location++];
				}
				if((flags & 2) != 0){

					frameX[x] = data[location++];

					frameY[x] = data[location++];
				}
				frameSize[(x<<1)] = data[location++];
				frameSize[(x<<1)+1] = data[location++];
			}

		}

		if((flags & 0x100) != 0){
			int num = (data[location++]&0xff)+((data[location++]&0xff)<<8);
			if(num > 0){

				// 4 bytes per cell: frame index, x offset, y offset,
				// flip flags and high frame index bits.
				this.anchorData = new byte[(num<<2)];
				System.arraycopy(data,location,this.anchorData,0,(this.anchorData.length));
				location += this.anchorData.length;
			}
			num = (data[location++]&0xff)+((data[location++]&0xff)<<8);

			if(num > 0){
				this.cellCounts = new byte[num];
				this.cellStarts = new short[num];
				for(int x=0;x<num;x++){
					this.cellCounts[x] = data[location++];
					// Each animation entry is 4 bytes: a one-byte cell count, a byte that is
					// skipped, and a two-byte start index.
					location++;
					this.cellStarts[x] = (short)((data[location++]&0xff)+((data[location++]&0xff)<<8));
				}

				// Allocated from the same count as the animation table, so there is one box per
				// animation.
				int cellDataSize = num<<2;

				this.cellData = new byte[cellDataSize];
				for(int x=0;x<cellDataSize;x++){
					this.cellData[x] = data[location++];
				}
			}
		}
		if((flags & 0x10000) != 0){
			int num = (data[location++]&0xff)+((data[location++]&0xff)<<8);

			if(num > 0){
				// Records are 5 bytes each: frame low byte, step duration, x, y, then flip bits
				// in the low nibble and frame bits 8 to 9 in the top two bits.
				this.records = new byte[num*5];
				System.arraycopy(data,location,this.records,0,(this.records.length));
				location += this.records.length;
			}

			num = (data[location++]&0xff)+((data[location++]&0xff)<<8);
			if(num > 0){
				this.recordCounts = new byte[num];
				this.recordStarts = new short[num];
				for(int x=0;x<num;x++){
					this.recordCounts[x] = data[location++];
					location++;
					this.recordStarts[x] = (short)((data[location++]&0xff)+((data[location++]&0xff)<<8));
				}
			}	

		}

		// With no frames, parsing ends before the palette, so buildImages and drawing have nothing
		// to use.
		if(frameCount <= 0){
			ResourceUtil.collectGarbage();
			return;
		}
		else if(flags == 0x00010103){
			return;
		}

		// Skips two bytes before the palette dimensions.
		location++;
		location++;

		// PALETTE STARTS HERE....
		columns = data[location++]&0xff;
		rows = data[location++]&0xff;

	        
		// PALETTE DATA: SHORTS AS ABOVE
		this.palette = new int[columns*rows];
		// Each 16-bit colour expands by copying every nibble into both halves of its byte. For
		// example, 0xF84C (bytes 4C F8) becomes 0xFF8844CC.
		for(int x=0;x<columns;x++){	

			for(int y=0;y<rows;y++){
	        	int cur = data[location++]&0xff;
				cur = cur + ((data[location++]&0xff)<<8);
				// Expand 4 bits per channel ARGB to 8 bits per channel.
				final int argb = 
						((cur&0xf000) << 16)|
						((cur&0xf000) << 12)|
	   					((cur&0x0f00) << 12)|
						((cur&0x0f00) << 8)|

	   					((cur&0x00f0) << 8)|
	   					((cur&0x00f0) << 4)|

	    				((cur&0x000f) << 4)|
	   					(cur&0x000f);
				this.palette[(x*rows)+y] = argb;
			}	
		}

	    this.format = (short)((data[location++]&0xff)+((data[location++]&0xff)<<8));
		// The mask covers just enough bits to index rows colours. For rows = 16 the loop runs four
		// times, giving mask 15 and shift 4; for rows = 5 it gives mask 7 and shift 3.
		if(this.format == 0x64F0){
			// Packed runs: low bits index the palette, high bits hold the run length.
			int bits = rows-1;
			this.mask = 1;
			this.shift = 0;
			for(;bits != 0;bits >>= 1, this.mask <<= 1, this.shift++);
			this.mask--;
		}
		
		// PIXEL DATA
		
		if(frameCount > 0){
			// get sub frame lengths...
		    this.pixelOffsets = new short[frameCount];
			
			// A first pass over the length-prefixed frame blobs sums their sizes, so one buffer
			// can be allocated before the second pass copies each blob into it.
			int newlocation = location;
			int dsize = 0;
						
		    for(int x=0;x<frameCount;x++){
		    	final int size = (data[newlocation++]&0xff)+((data[newlocation++]&0xff)<<8);
		    	this.pixelOffsets[x] = (short)dsize;
		    	newlocation += size;
		    	dsize += size;
		    }
			
			
		    this.pixelData = new byte[dsize];
		    for(int x=0;x<frameCount;x++){
				final int size = (data[location++]&0xff)+((data[location++]&0xff)<<8);
		    	System.arraycopy(data,location,this.pixelData,this.pixelOffsets[x]&0xffff,size);
				location += size;
		  	}
			
  		}
  		ResourceUtil.collectGarbage();
  		
  		}
  	
  		catch (Exception e) {
		}
  	
	}
	
	  /**
	   * Uses the slot as the palette column as well.
	   */
	  final void buildImages(final int slot, final int first, final int last, final int source, boolean clear){
	  	buildImagesWithPalette(slot, slot, first, last, source, clear);
	  }

	  /**
	   * Decodes frames first to last (or all frames if last is -1) with the given palette column
	   * into the slot's block of images. When source is not negative, that block first takes the
	   * Image references of another slot, so frames outside the range reuse them.
	   */
	  final void buildImagesWithPalette(final int slot, final int paletteIndex, final int first, int last, final int source, final boolean clear){
		if(this.frameCount == 0){
			return;
		}
		if(last == -1){
			last = frameCount - 1;	
		}

		if(images == null){
			images = new Image[columns*frameCount];
		} 

		if(source >= 0) {
			// start from a copy of another colour variation
			for(int x=0;x<=frameCount-1;x++){
				images[(slot*frameCount)+x] = images[(source*frameCount)+x];
			}
		}

		// The previous column is restored afterwards, so the call leaves currentPalette as it
		// found it.
		final int oldPalette = this.currentPalette;
		this.currentPalette = paletteIndex;
		ResourceUtil.collectGarbage();
		for(int z=first;z<=last;z++){
			int w = frameSize[z<<1]&0xff;
			int h = frameSize[(z<<1)+1]&0xff;
			int[] p;

			// Zero-size frames, and any frame once pixel data has been released, keep whatever
			// image the slot already held.
			if(w > 0 && h > 0 && (p = decodeFrame(z)) != null){
				boolean transparent = false;
				int pixelCount = w*h;
				for(int u=0;u<pixelCount;u++){
					// Any pixel whose alpha is not 0xFF makes the Image keep its alpha channel;
					// otherwise it is created opaque.
					if((p[u]&0xff000000) != 0xff000000){
						transparent = true;
						break;
					}
				}

				images[(slot*frameCount)+z] = Image.createRGBImage (p,w,h,transparent);
			}
		}

		ResourceUtil.collectGarbage();
		Thread.yield();
		this.currentPalette = oldPalette;
		// After clearing, later builds decode nothing, because decodeFrame returns null without
		// pixel data.
		if(clear){
			releasePixels();
		}
		ResourceUtil.collectGarbage();
	  }
  
  /**
   * Creates one image per colour from entry 1 of the file. drawFrame picks from this layout by
   * palette alone when flag bit 2 is set and flag bit 4 is clear. It does nothing if images
   * already exist.
   */
  final void loadImages(final String file, final int colours) {
  if(images == null){
	  	images = new Image[colours];
	  	byte[] bytes = ResourceUtil.readEntry(ResourceUtil.openResource(file), 1);
	  	for(int x=0;x<colours;x++){
		  			images[x] = ResourceUtil.createImage(bytes,x);
		  		}
		  	}
		}

  /**
   * Shares Image references from another sheet in ResourceUtil.sprites, copying sourceFirst onward
   * into first to last of this sheet's first palette block. Nothing is copied if that sheet has no
   * images.
   */
  public final void copyImages(final int sheetIndex, final int first, int last, final int sourceFirst) {
    	if(this.frameCount == 0) {
    		return;
    	}
    	if(this.images == null) {
    		this.images = new Image[this.columns * this.frameCount];
    	}
    	if(ResourceUtil.sprites[sheetIndex].images == null) {
    		return;
    	}
    	if (last == -1) {
    		last = this.frameCount - 1;
    	}
    	for(int i = 0; i <= last - first; i ++){
    		this.images[first + i] = ResourceUtil.sprites[sheetIndex].images[sourceFirst + i];
    	}
  }

  /**
   * Drops only the decode inputs; built images and geometry stay usable for drawing.
   */
  public final void releasePixels() {
    this.pixelData = null;
    this.pixelOffsets = null;
    this.palette = null;
  }

  /**
   * Index 0 or below is ignored. The set is first filled as an identity table, then each 4-byte
   * pair of little-endian shorts in the array maps a frame to another; bytes 05 00 09 00 make
   * frame 5 draw as frame 9. With clear, the mapping is written into the images of every column
   * and the table is discarded.
   */
  final void applyRemap(final int index, final byte[] array, final boolean clear) {
    if (index <= 0) {
      return;
    }
    final int remapSlot = index - 1;
    int i = 0;
    if (this.remap[remapSlot] == null) {
      this.remap[remapSlot] = new short[this.frameCount];
      for (short frame = 0; frame < this.frameCount; ++frame) {
        this.remap[remapSlot][frame] = frame;
      }
    }
    if (array == null) {
      return;
    }
    while (i < array.length) {
      final int from = (array[i++]&0xff)+((array[i++]&0xff)<<8);
      final short to = (short)((array[i++]&0xff)+((array[i++]&0xff)<<8));
      this.remap[remapSlot][from] = to;
      if (clear) {
        for (int j = 0; j < this.columns; ++j) {
		this.images[j * this.frameCount + from] = null;
          this.images[j * this.frameCount + from] = this.images[j * this.frameCount + to];
        }
      }
    }

    if (clear) {
      this.remap[remapSlot] = null;
    }
  }

  /**
   * Reads the unsigned second byte of the step's 5-byte record.
   */
  final int getStepDuration(int recordIndex, int subIndex) {
    recordIndex = (this.recordStarts[recordIndex] + subIndex) * 5;
    return this.records[recordIndex + 1]&0xff;
  }

  final int getStepCount(final int index) {
    return this.recordCounts[index]&0xff;
  }

  /**
   * The frame has 10 bits: the low byte, plus the top two bits of byte 4 shifted into bits 8 and
   * 9. For example, bytes 0x10 and 0x43 give frame 0x110 with flip bits 3 XOR-ed into the
   * transform.
   */
  final void fillRecord(int[] array, int recordIndex, int subIndex, int transform) {
    recordIndex = (this.recordStarts[recordIndex] + subIndex) * 5;
    final int frame = (this.records[recordIndex]&0xff) | (this.records[recordIndex + 4] & 0xC0) << 2;
    fillBox(array, frame, transform ^ this.records[recordIndex + 4] & 0xF);
  }

  /**
   * Returns left, top, right and bottom in fixed point shifted left by 8, mirrored about the
   * anchor per flip bit. For example, x = 2 and w = 6 gives 0x200 to 0x800, or -0x800 to -0x200
   * when mirrored horizontally.
   */
  final void fillCell(int[] array, int index, int transform) {
    index <<= 2;
    final byte x = this.cellData[index++];
    final byte y = this.cellData[index++];
    final byte w = this.cellData[index++];
    final byte h = this.cellData[index];
    final int dx = (transform & 0x1) != 0x0 ? x + w : (-x);
    final int dy = (transform & 0x2) != 0x0 ? y + h : (-y);
    array[0] = (-dx << 8);
    array[1] = (-dy << 8);
    array[2] = array[0] + (w << 8);
    array[3] = array[1] + (h << 8);
  }

  /**
   * Gives the same box as fillCell, built from edges rather than a displacement.
   */
  private void fillBox(int[] array, int index, int transform) {
    index <<= 2;
    final int x = this.cellData[index++];
    final int y = this.cellData[index++];
    int left = x;
    int top = y;
    int right = this.cellData[index++] + x;
    int bottom = this.cellData[index] + y;

    if ((transform & 0x1) != 0x0) {
      left = -right;
      right = -x;
    }
    if ((transform & 0x2) != 0x0) {
      top = -bottom;
      bottom = -y;
    }
  
    array[0] = (left << 8);
    array[1] = (top << 8);
    array[2] = (right << 8);
    array[3] = (bottom << 8);
  }

  /**
   * The step's 10-bit frame value is drawn as an animation index. The step's x and y move the
   * offset toward or away from the origin depending on flip direction, so mirrored steps shift the
   * opposite way.
   */
  final void drawRecord(final Graphics graphics, final int record, int step, final int x, final int y, final int transform, int offsetX, int offsetY, final int palette, final int remapIndex){
    final int start = (this.recordStarts[record] + step) * 5;
    step = (this.records[start]&0xff) | (this.records[start + 4] & 0xC0) << 2;
    
    if ((transform & 0x1) != 0x0) {
      offsetX += this.records[start + 2]; 
    }
    else {
      offsetX -= this.records[start + 2];
    }
    if ((transform & 0x2) != 0x0) {
      offsetY += this.records[start + 3]; 
    }
    else {
      offsetY -= this.records[start + 3];
    }
    this.drawAnimation(graphics, step, x - offsetX, y - offsetY, transform ^ (this.records[start + 4]&0xff) & 0xF, offsetX, offsetY, palette, remapIndex);
  }

  /**
   * Returns the change from the previous step in fixed point shifted left by 8, or the absolute
   * value at step 0. For example, steps at x 3 and 7 give 1024 for step 1.
   */
  final int getRecordX(final int record, final int step) {
    final int start = (this.recordStarts[record] + step) * 5;
    if (step == 0) {
      return this.records[start + 2] << 8;
    }
    return (this.records[start + 2] - this.records[(this.recordStarts[record] + step - 1) * 5 + 2]) << 8;
  }

  final int getRecordY(final int record, final int step) {
    final int start = (this.recordStarts[record] + step) * 5;
    if (step == 0) {
      return this.records[start + 3] << 8;
    }
    return (this.records[start + 3] - this.records[(this.recordStarts[record] + step - 1) * 5 + 3]) << 8;
  }

  final int rawRecordX(final int record, final int step) {
    return this.records[(this.recordStarts[record] + step) * 5 + 2];
  }

  final int rawRecordY(final int record, final int step) {
    return this.records[(this.recordStarts[record] + step) * 5 + 3];
  }

  /**
   * Cells are drawn in list order, so later cells cover earlier ones.
   */
  final void drawAnimation(final Graphics graphics, final int index, final int x, final int y, final int transform, final int ix, final int iy, final int palette, int remapIndex){
    final int length = this.cellCounts[index]&0xff;
    minY = 149;
    for(int c=0;c<length;c++){
    	this.drawCell(graphics,index, c, x, y, transform, palette,remapIndex);
    }
    trackMinY = false;
  }
  final int getCellWidth(int index){
  		index = this.cellStarts[index] << 2;
  		return this.frameSize[(this.anchorData[index]&0xff)<<1]&0xff;
  }
  final int getCellHeight(int index){
  		index = this.cellStarts[index] << 2;
  		return this.frameSize[((this.anchorData[index]&0xff)<<1) + 1]&0xff;
  }  
  /**
   * The anchor offsets are mirrored per flip bit, and a mirrored frame is moved back by its own
   * size. With anchor x 100, offset 5 and width 10, the frame spans 105 to 115 unmirrored and 85
   * to 95 mirrored.
   */
  private void drawCell(final Graphics graphics, final int index, final int cell, final int x, final int y, final int transform, final int palette, final int remapIndex) {
    final int start = (this.cellStarts[index] + cell) << 2;
    final int bits = this.anchorData[start + 3]&0xff;
    final int frame = (this.anchorData[start]&0xff) | (bits & 0xC0) << 2;
    final int xoffset = (transform & 0x1) != 0x0 ? (x - this.anchorData[start + 1]) : (x + this.anchorData[start + 1]);
    final int yoffset = (transform & 0x2) != 0x0 ? (y - this.anchorData[start + 2]) : (y + this.anchorData[start + 2]);
    
    final int frameLeft = xoffset - (((transform & 0x1) != 0x0) ? (this.frameSize[frame << 1]&0xff) : 0);
    final int frameTop = yoffset - (((transform & 0x2) != 0x0) ? (this.frameSize[(frame << 1) + 1]&0xff) : 0);
    
    this.drawFrame(graphics, frame, frameLeft, frameTop, transform ^ bits & 0xF, palette, remapIndex);
  }
 

  /**
   * A remap applies only to frames below the table's length.
   */
  final void drawFrame(final Graphics graphics, int frame, int x, int y, final int transform, final int palette, final int remapIndex) {
    if (remapIndex >= 1) {
      final int length = this.remap[remapIndex - 1].length;
  
      if (frame < length) {
        frame = this.remap[remapIndex - 1][frame];
      }
    }
    
    final int width = this.frameSize[frame << 1]&0xff;
    if (width <= 0) {
      return;
    }
    final int height = this.frameSize[(frame << 1) | 0x1]&0xff;
    if (height <= 0) {
      return;
    }

    Image img;
    if(this.images == null) {
      return;
    } else if((this.flags&0x00000002) == 0x00000002 && (this.flags&0x00000004) == 0){
      img = this.images[palette];
    } else {
      img = this.images[palette * this.frameCount + frame];
    }
    if(img==null) {
      return;
    }
    int w = img.getWidth();
    int h = img.getHeight();		

    int xo = 0;
    int yo = 0;


    int regionTransform;

    // track the topmost drawn y
    if(trackMinY && y < minY){
      minY = y;
    }
	
	    if((this.flags&0x00000002) == 0x00000002 && (this.flags&0x00000004) == 0) {
	      xo = this.frameX[frame]&0xff;
	      yo = this.frameY[frame]&0xff;
	      w = this.frameSize[frame << 1]&0xff;
	      h = this.frameSize[(frame << 1) | 0x1]&0xff;
	    }
    // Bit 1 flips horizontally and bit 2 vertically; both together equal a 180-degree rotation.
    if ((transform & 0x1) != 0x0){
    	
      if ((transform & 0x2) != 0x0) {
        regionTransform = Sprite.TRANS_ROT180;
      }
      else {
        regionTransform = Sprite.TRANS_MIRROR;
      }
    }
    else if ((transform & 0x2) != 0x0) {
      regionTransform = Sprite.TRANS_MIRROR_ROT180;
    }
    else {
      regionTransform = Sprite.TRANS_NONE;
    }
    // Anchor 0 places the region by its top-left corner.
    graphics.drawRegion(img,xo,yo,w,h,regionTransform, x, y, 0);
  }
  
  
  /**
   * Expands one frame into ARGB pixels using the current palette column. An unknown format leaves
   * every pixel at 0, which is fully transparent.
   */
  private int[] decodeFrame(final int index) {
    if (this.pixelData == null) {
      return null;
    }
    if (this.pixelOffsets == null) {
      return null;
    }
    final int width = this.frameSize[index << 1]&0xff;
    final int height = this.frameSize[(index << 1) + 1]&0xff;
    final int[] array = new int[width * height];
    final int base = this.currentPalette * this.rows;
    final byte[] data = this.pixelData;
    int i = this.pixelOffsets[index]&0xffff;
    int j = 0;
    final int count = width * height;
    // The value 25840 equals 0x64F0. Each byte writes run + 1 pixels; with mask 15 and shift 4,
    // byte 0x35 writes colour 5 four times.
    if (this.format == 25840) {
      while (j < count) {
        final int code = data[i++]&0xff;
        int colour = this.palette[base + (code & this.mask)];
        int run = code >> this.shift;

        do {
          array[j++] = colour;
        } while (--run >= 0);
      }
    }
    else if (this.format == 10225){
      // Bytes above 127 start a run: length minus 128, then the palette index.
      while (j < count) {
        int code = data[i++]&0xff;
		        
        // For example, bytes 0x83 and 0x07 write three pixels of colour 7.
        if(code > 127) {
          final int entry = data[i++]&0xff;
          int colour = this.palette[base + entry];
          code = code-128;

          while (code-- > 0){
            array[j++] = colour;
          }
        }
        else {
          array[j++] = this.palette[base + code];
        }
		        
      }
    }
    return array;
  }
}
