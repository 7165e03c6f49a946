/*
 * Plays sound effects and music on a worker thread. Callers set a pending load, stop or play
 * through the synchronized queue methods, which notify the thread, and run handles them in that
 * order before it waits again. Sound bytes live in the static sounds table, filled from resource
 * files by loadBank or one entry at a time by loadSound. One Player is in use at a time, held in
 * player, and ResourceUtil.currentSound records which index it plays. playSound replaces the
 * Player through stopSound and createPlayer. The listener callback tears the Player down when it
 * ends, unless the sound loops.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends Thread implements PlayerListener {
   	/**
   	 * Kept open between loadSound calls so each call reads on from where the last one stopped;
   	 * entries must therefore be read in ascending order, and the stream is closed after index 15.
   	 */
   	private static DataInputStream input = null; // Input stream for the sound effect bank.
      	/**
      	 * Holds big-endian shorts giving the cumulative end offset of each entry after the table.
      	 * For example, values 100 and 250 mean the first 100 bytes are skipped and sound 4 is 150
      	 * bytes long.
      	 */
      	static byte[] soundOffsets; // Sound offset table.
      	/**
      	 * Indexed by slot 0 to 15; a null slot has no data loaded.
      	 */
      	static byte[][] sounds;
   	static Player player;
   	/**
   	 * For each pending field, -1 means no request; a newer request of the same kind overwrites an
   	 * older one that has not been handled yet.
   	 */
   	static int pendingLoad = -1;
   	static int pendingPlay = -1;
   	static  int pendingStop = -1;
   	static Player[] soundPlayers;
      	/**
      	 * Set only while sound 1 plays with an endless loop count, so the end-of-media callback
      	 * leaves it running.
      	 */
      	static boolean looping = false;
      	/**
      	 * The worker checks this only after waking, so clearing it ends the loop on the next
      	 * notify.
      	 */
      	public static boolean running = true;

   /**
    * Called by the media framework for every Player event; only end and error events act.
    */
   public final void playerUpdate(final Player source, final String event, final Object eventData) {
		try {
     		// Tearing the finished Player down resets currentSound, so a later request for the
     		// same index is not skipped as already playing.
     		if(event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) {
     			if(!SoundPlayer.looping) {
     				this.stopSound();
     			}
     		}
     	}
     	catch(Exception ex) {
     	
     	}
   }

   /**
    * Handles every pending request per wake-up, in the order load, stop, play, then waits.
    */
   public final synchronized void run() {
      // Because run holds the monitor except inside wait, the queue methods block until the thread
      // waits, so no request can be set between the checks and the wait and then be missed.
      while(SoundPlayer.running) {
         // The load runs first so that a play queued in the same wake-up uses the newly loaded
         // data.
         if(SoundPlayer.pendingLoad != -1) {
            this.loadBank(SoundPlayer.pendingLoad);
            SoundPlayer.pendingLoad = -1;
         }
         if(SoundPlayer.pendingStop != -1) {
            this.stopSound();
            SoundPlayer.pendingStop = -1;
         }
         if(SoundPlayer.pendingPlay != -1) {
            this.playSound(SoundPlayer.pendingPlay);
            SoundPlayer.pendingPlay = -1;
         }
         
         try {
			this.wait();
         } catch(Exception ignore){
         
         }

      }
   }
   
   
   /**
    * Only the latest index survives until the worker wakes.
    */
   final synchronized void queuePlay(int soundIndex) {
   	SoundPlayer.pendingPlay = soundIndex;
   	this.notify();
   }
   final synchronized void queueLoad(int bank) {
   	SoundPlayer.pendingLoad = bank;
   	this.notify();
   }
   final synchronized void queueStop() {
   	// Any value other than -1 marks a stop as pending; 0 is just a flag. A play queued before it
   	// is dropped, as the stop is handled first.
   	SoundPlayer.pendingStop = 0;
   	SoundPlayer.pendingPlay = -1;
   	this.notify();
   }
   
   /**
    * A linear scan of ResourceUtil.soundIds; a match makes createPlayer use the WAV content type
    * instead of MIDI.
    */
   private static boolean isWave(int n) {
   	boolean found = false;
   	for(int i=0;i<ResourceUtil.soundIds.length;i++) {
   		if(n == ResourceUtil.soundIds[i]) {
   			// sound is in WAVE format
   			found = true;
   			break;
   		}
   	}
   	return found;
   }
   
   /**
    * Works only for indices 4 to 15. Each call reads one entry from the shared stream, so calls
    * must run in order 4, 5 and so on up to 15. The first call reads the table, and the call for
    * 15 resets the stream so that the next call reopens the file.
    */
   public static void loadSound(int soundIndex) {
      if(soundIndex > 3 && soundIndex < 16) {
        try {
            final String file = "/"+"s"+"_"+"g"+".bin";
            if(SoundPlayer.soundPlayers == null) {
               SoundPlayer.soundPlayers = new Player[16];
            }
            ResourceUtil.currentSound = -1;
            if(SoundPlayer.input == null) {
               SoundPlayer.input = new DataInputStream(SoundPlayer.class.getResourceAsStream(file));
            }
      
            if(SoundPlayer.soundOffsets == null) {
               // The leading unsigned short is the entry count; each table entry takes two bytes.
               SoundPlayer.soundOffsets = new byte[SoundPlayer.input.readUnsignedShort()*2];
               SoundPlayer.input.readFully(SoundPlayer.soundOffsets);
               // Skips the first entry, whose length is the first table value, so the stream then
               // sits at the data of sound 4.
               SoundPlayer.input.skipBytes(ResourceUtil.readShortBE(SoundPlayer.soundOffsets, 0));
            }
     
            final byte[] oSound;
            {
               int size;
               if(soundIndex - 3 > 0) {
                     // Each entry's size is its end offset minus the previous one. For sound 5
                     // this is table[2] minus table[1].
                     size = ResourceUtil.readShortBE(SoundPlayer.soundOffsets, (soundIndex - 3)*2) - ResourceUtil.readShortBE(SoundPlayer.soundOffsets, (soundIndex - 3 - 1)*2);
               } else {
                     size = ResourceUtil.readShortBE(SoundPlayer.soundOffsets, 0);
               }
               oSound = new byte[size];
               SoundPlayer.input.readFully(oSound);
               SoundPlayer.sounds[soundIndex] = oSound;
            }
     
            if(soundIndex == 15) {
               SoundPlayer.input.close();
               SoundPlayer.input = null;
               SoundPlayer.soundOffsets = null;
            }
         } catch (Exception ignore) {
         
         }
         
         // Runs whether or not the read failed, since errors are swallowed above.
         ResourceUtil.collectGarbage();
      
      }
      return;	
   
   }

   /**
    * Picks a file and a slot range by bank. Bank 0 fills slots 0 and 1, and bank 2 fills slot 2,
    * both from entries of the same number in one file. Bank 3 fills slot 3 from entry 0 of the
    * other file. Any other bank b fills slots b to b+11 from entries b-3 onward, so bank 4 fills
    * slots 4 to 15 from entries 1 to 12.
    */
   public final void loadBank(int bank) {
      try {
            String file;
            final int firstSlot;
            int upperBound;
         
            if(bank == 0 || bank == 2) {
               upperBound = bank + 1;
               file = "/"+"s"+"_"+"m"+".bin";
               firstSlot = 0;
               if(bank == 0) {
                     upperBound++;
               }
            } else {
               upperBound = bank + 12;
               file = "/"+"s"+"_"+"g"+".bin";
               firstSlot = 3;
               if(bank == 3) {
                     upperBound = bank + 1;
               }
            }
         
            if(SoundPlayer.sounds == null) {
               SoundPlayer.sounds = new byte[16][];
            } else {
               // The current sound stops before its data is dropped. Every slot except 3 is then
               // cleared, so slot 3 keeps its sound across bank changes.
               this.stopSound();
               for(int k=0;k<16;k++) {
		          if(SoundPlayer.sounds[k] == null || k == 3) continue;
				  SoundPlayer.sounds[k] = null;
               }
            }

            // Forgets the current index so that playing the same index again builds a new Player
            // from the new data.
            ResourceUtil.currentSound = -1;
        
			for(int k=bank;k<upperBound;k++) {
               // Reopens the resource for every entry; the entry number inside the file is the
               // slot minus firstSlot.
	           SoundPlayer.sounds[k] = ResourceUtil.readEntry(ResourceUtil.openResource(file), k - firstSlot);
            }
        } catch (Exception ignore){
        
        }
        
      ResourceUtil.collectGarbage();
   }

   /**
    * Builds a Player from the slot's bytes, choosing WAV or MIDI by isWave. It then realizes and
    * prefetches it so that start can begin at once.
    */
   private static void createPlayer(final int soundIndex) {
      ByteArrayInputStream soundData = null;
   try {
		if(isWave(soundIndex)) {
			SoundPlayer.player = Manager.createPlayer(soundData = new ByteArrayInputStream(SoundPlayer.sounds[soundIndex]),"audio/x-wav");
			soundData.close();
			soundData = null;
			 
			SoundPlayer.player.realize();
		  	SoundPlayer.player.prefetch();

			if(SoundPlayer.player.getState() != Player.REALIZED) {
				Thread.yield();
		  	}

		} else {
			SoundPlayer.player = Manager.createPlayer(soundData = new ByteArrayInputStream(SoundPlayer.sounds[soundIndex]),"audio/midi");
			soundData.close();
			soundData = null;
			 
			SoundPlayer.player.realize();
		  	SoundPlayer.player.prefetch();

			if(SoundPlayer.player.getState() != Player.REALIZED) {
				Thread.yield();
		  	}
		}   	
   	
   	} catch (Exception ignore){
   		try{ if(soundData != null) soundData.close();		
		
   				}catch (Exception ignore2){}
   				
   		// A null player tells playSound that creation failed, and no sound is started.
   		SoundPlayer.player = null;
   	}
      ResourceUtil.collectGarbage();
      
      
   }

   /**
    * Plays only while ResourceUtil.saveData[1] is non-zero. A request for the index already
    * playing is ignored, so it does not restart from the beginning.
    */
   private void playSound(final int soundIndex) {
      if(ResourceUtil.saveData[1] != 0) {
         if(soundIndex != ResourceUtil.currentSound) {
            try{
         		       this.stopSound();
                       createPlayer(soundIndex);
        			if(SoundPlayer.player != null )
					{
						// Marked current first, so stopSound closes the player if the lines below throw.
						ResourceUtil.currentSound = soundIndex;
						SoundPlayer.player.addPlayerListener(this);
						if(soundIndex == 1)
						{
							// Only sound 1 repeats. Setting looping stops the end-of-media
							// callback from tearing it down.
							SoundPlayer.player.setLoopCount(-1);//-1 means loop indefinitely
							looping = true;
						}
						SoundPlayer.player.start();
					}

         	} catch (Exception ex){
         		// Any failure releases whatever Player was created and resets the current index.
         		this.stopSound();
         	}
         }

      }
   }

   /**
    * Steps the Player back through its states: started, then prefetched, then realized, then
    * closed. It then clears player and currentSound and resets looping.
    */
   public final void stopSound() {
      final int n =  ResourceUtil.currentSound;
      if(looping)
      looping=false;
      // Does nothing unless a sound is marked current, so player is non-null here only if the
      // earlier play created it.
      if (n >= 0 && SoundPlayer.sounds != null) {
      
		 try
		 {
			// Removing the listener first keeps events from this Player out of playerUpdate while
			// it is being torn down.
			SoundPlayer.player.removePlayerListener(this);

			try {
				if(SoundPlayer.player.getState() == SoundPlayer.player.STARTED) {
				    SoundPlayer.player.stop();

					if(SoundPlayer.player.getState() != SoundPlayer.player.PREFETCHED) {
					    Thread.yield();
					}
		    	}
		    	if(SoundPlayer.player.getState() == SoundPlayer.player.PREFETCHED) {
		    	    SoundPlayer.player.deallocate();

					if(SoundPlayer.player.getState() != SoundPlayer.player.REALIZED) {
			    		Thread.yield();
					}

		  		}
		  		if(SoundPlayer.player.getState() == SoundPlayer.player.REALIZED) {
		    		SoundPlayer.player.close();
			    	Thread.yield();
		  		}
		  		SoundPlayer.player.close();
		  		SoundPlayer.player = null;
				
		  	} catch (MediaException localMediaException){
		    	localMediaException.printStackTrace();
		    	SoundPlayer.player.close();
		    	SoundPlayer.player = null;
		  	}
		  	
		  	// Reached only if teardown did not throw an exception other than MediaException;
		  	// otherwise the index stays marked as current.
		  	ResourceUtil.currentSound = -1;
  		
	    } catch(Exception ignore){
  		
  		}

         
      }
      
      
   }


}
