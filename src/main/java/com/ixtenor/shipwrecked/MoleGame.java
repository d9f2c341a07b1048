/*
 * Runs a whack-a-mole minigame on the canvas tile map: start() resets up to eight moles and the
 * hammer, update() steps a scene state machine plus per-mole and hammer state machines, and
 * render() repaints marked map cells before drawing moles, holes and the hammer. Hole positions
 * are packed as (y << 16) | x in pixels and are read from map tiles numbered 18. Update marks map
 * cells under moving sprites with markCell so drawScene paints the map back over them. The static
 * game canvas must be set before start, and finished turns true once needsRepaint clears after
 * time-up or death.
 */
package com.ixtenor.shipwrecked;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.ixtenor.pixelmaster.PingPongCounter;

public final class MoleGame {
	  
       /**
        * Shared canvas; start and update both read its whackMapTiles, so it must be set before the
        * first call.
        */
       static ShipwreckedCanvas game;
	   /**
	    * Per instance, so the hole scan in STATE_ENTER_MAP runs once per MoleGame object and later
	    * starts reuse the positions.
	    */
	   boolean ready=false;
	   static PingPongCounter[] moles;
	   /**
	    * Per mole: 0 waiting, 1 rising, 2 up, 3 retreating, 4 dazed.
	    */
	   static int[] moleStates;
	   /**
	    * Lowered by time>>3 each update; at time 40 that is 5, so a first wait of 2000..6095 lasts
	    * 400..1219 updates.
	    */
	   static int[] moleTimers;
	   static int baseDelay=2000;
	   static PingPongCounter hammer;
	   static boolean swingClean;
	   static int hammerState;
	   static int hammerHole;
	   /**
	    * True only until the first update of a swing with hammer value 1, so the miss penalty
	    * applies at most once per swing.
	    */
	   static boolean hitPending;
	   //each entry is (y << 16) | x
	   static final int[] holePositions={0x200020,0x200040,0x200060,
										 0x400020,0x400040,0x400060,
										 0x600020,0x600040,0x600060};
	   /**
	    * Index into holePositions, or -1 while the mole waits.
	    */
	   static int[] moleHoles;
	   /**
	    * Height risen, in 1/8192 pixel units; 22*0x2000 is a full 22-pixel rise.
	    */
	   static int[] moleOffsets;
	   static int[] effectFlags;//1 = effect pending, -1 = effect drawn
	   static Random random=new Random();
	   /**
	    * Bit 0 set blocks a swing; bits 1 to 9 pick holes 0 to 8, and the lowest set bit wins.
	    */
	   public static int pressMask;
	   public static int variant;
	   static int moleCount = 0;
	   static final int[] frameOffsets = {0, 3, 7, 19};
	   /**
	    * Lowered only by missPenalty on each hit; at zero or below waiting moles stop counting
	    * down.
	    */
	   static int timeLeft;
	   static int missPenalty;
	   static final byte STATE_ENTER_MAP=0;
	   static final byte STATE_ACTIVE=1;
	   static final byte STATE_TIME_UP=2;
	   static final byte STATE_DEAD=3;
	   
	   static byte state;
	   static boolean finished;
	   
	   /**
	    * Arrays are built once with room for eight moles, so _moleCount must not exceed 8; each
	    * call resets the first _moleCount moles and the hammer.
	    */
	   public final void start(int _moleCount, int _maxSafe, int _timeLeft,int _missPenalty)
	   {
		   moleCount = _moleCount;
		   timeLeft=_timeLeft;
		   missPenalty = _missPenalty;
		   if(moles==null)
		   {
			   System.out.println("first whack");
			   moles=new PingPongCounter[8];
			   moleStates=new int[8];
			   moleTimers=new int[8];
			   moleHoles=new int[8];
			   moleOffsets=new int[8];
			   effectFlags=new int[8];
			   hammer=new PingPongCounter();
		   }
		   finished=false;
		   state=STATE_ENTER_MAP;
		   baseDelay=2000;
		   for (int i=0;i<moleCount;i++)
		   {
				if(moles[i]==null)
					moles[i]=new PingPongCounter();
				// A game that ended by death may have left moles up; each starts down.
				moleStates[i]=0;
				moleOffsets[i]=0;
				effectFlags[i]=0;
				moleTimers[i]=baseDelay+(random.nextInt()&0xFFF);
		   }
		   hammerState=0;
		   hammer.value=hammer.counter=0;
		   game.whackMapTiles.reset(true);
	   }
	   
	   public final void update(int time)
	   {
		   if(game.softKeyRightPressed!=0)
		   {
			   game.softKeyRightPressed=0;
			   game.previousState=22;
			   game.gameState=6;
		   }
		   switch (state)
		   {
		   case STATE_ENTER_MAP:
			   if(!ready)
			   {
				   //read mole locations
				   int count=0;
				   for (int row=0;row<game.whackMapTiles.mapHeight;row++)
				   {
				       for (int column=0;column<game.whackMapTiles.mapWidth;column++)
				       {
				    	   if(game.whackMapTiles.tiles[row*game.whackMapTiles.mapWidth+column]==18)
				    	   {
				    		   // Tile row and column become pixel y and x with 22-pixel tiles; row
				    		   // 2, column 3 gives (44 << 16) | 66.
				    		   holePositions[count]=row*22*0x10000+
				    		   						column*22;
				    		   count++;
				    	   }
				       }
				   }
				   ready=true;
			   }
			   state=STATE_ACTIVE;
			   break;
		   case STATE_ACTIVE:
			   if(game.needsRepaint)
			   {
				   game.fadeIn();
			   }
			   //mole updating - we do this for each mole
			   for (int mole=0;mole<moleCount;mole++)
			   {
				   switch(moleStates[mole])
				   {
				   case 0:
					   //if the mole has just finished interacting,
					   //there will be a little dust cloud left behind.
					   //get rid of that.
					   if (effectFlags[mole]!=0)
					   {
						   effectFlags[mole]=0;
						   game.whackMapTiles.markCell((moles[mole].x/22)+1,
								   (holePositions[moleHoles[mole]]>>16)/22-1);
					   }
					   //waiting to spawn
					   if(timeLeft>0)
					   {
						   moleTimers[mole]-=(time>>3);
					   }
					   moleHoles[mole]=-1;
					   if(moleTimers[mole]<=0)
					   {
						   //pick a hole to spawn at
						   while((moleHoles[mole]<0)||(moleHoles[mole]>8))
						   {
							   moleHoles[mole]=random.nextInt()&0x0F;
							   for(int k=0;k<moleCount;k++)
							   {
								   if(k!=mole&&
									moleHoles[mole]==moleHoles[k])
								   {
									   moleHoles[mole]=-1;
									   break;
								   }
							   }
						   }
						   // Sprite starts one tile below the hole row, hidden by the tile
						   // drawScene paints there.
						   moles[mole].x=holePositions[moleHoles[mole]]
						                                   &0xFFFF;
						   moles[mole].y=(holePositions[moleHoles[mole]]
						    >>16)+22;
						   moles[mole].value=0;
						   moleStates[mole]=1;
					   }
					   break;
				   case 1:
					   //popping up
					   moleOffsets[mole]+=(time<<5);
					   if((moleOffsets[mole]>>13)>=22)
					   {
						   moleOffsets[mole]=22*0x2000;
						   moleStates[mole]=2;
						   moleTimers[mole]=baseDelay+(random.nextInt()&0x7FB);
					   }
					   moles[mole].y=(holePositions[moleHoles[mole]]
					        >>16)+22-(moleOffsets[mole]>>13);
					   game.whackMapTiles.markCell(moles[mole].x/22,
							   (holePositions[moleHoles[mole]]>>16)/22);
					   break;
				   case 2:
					   //sticking up
					   moleTimers[mole]-=(time>>3);
					   if(moleTimers[mole]<=0)
					   {
						   moleStates[mole]=3;
						   moles[mole].value=0;
					   }
					   break;
				   case 3:
					   //retreating
					   moleOffsets[mole]-=(time<<6);
					   if(effectFlags[mole]==0)//need special effect
					   {
						   effectFlags[mole]=1;//draw pending effect
					   }
					   if((moleOffsets[mole]>>13)<=0)
					   {
						   moleOffsets[mole]=0;
						   moleStates[mole]=0;
						   moleTimers[mole]=baseDelay+(random.nextInt()&0x7FB);
						   // A mole that sinks back without being hit costs 1024 life.
						   ShipwreckedCanvas.lifeValue-=1024;
							ShipwreckedCanvas.redrawLife = true;
					   }
					   game.whackMapTiles.markCell(moles[mole].x/22,
							   (holePositions[moleHoles[mole]]>>16)/22);
					   
					   moles[mole].y=(holePositions[moleHoles[mole]]
					        >>16)+22-(moleOffsets[mole]>>13);
					   break;
				   case 4:
					   //dazed
					   moleTimers[mole]-=(time>>3);
					   // Frame toggles between 0 and -1 each update; drawScene skips -1, so a
					   // dazed mole blinks, and the cell is marked on the hidden update so the map
					   // covers it.
					   if(moles[mole].value!=-1)
					   {
						   game.whackMapTiles.markCell(moles[mole].x/22,
								   (holePositions[moleHoles[mole]]>>16)/22);
						   moles[mole].value=-1;
					   } else
					   {
						   moles[mole].value=0;
					   }
					   moleOffsets[mole]=22*0x2000;
					   moles[mole].y=(holePositions[moleHoles[mole]]
									   >>16)+22-(moleOffsets[mole]>>13);
					   if(moleTimers[mole]<=0)
					   {
						   moleOffsets[mole]=0;
						   moleStates[mole]=0;
						   moleTimers[mole]=
							     baseDelay+(random.nextInt()&0x7FB);
						   game.whackMapTiles.markCell(moles[mole].x/22,
								   (holePositions[moleHoles[mole]]>>16)/22);
					   }
					   break;
				   }//end mole state switch
			   }//end mole update for
			   //check swing action
			   switch(hammerState)
			   {
			   case 0:
				   //idle, waiting for a swing
				   if((pressMask!=0)&&(pressMask&0x01)==0)
				   {
					   hammerState=1;
					   hitPending=true;
					   swingClean=true;
					   for (int i=1;i<10;i++)
					   {
						   if(((pressMask>>i)&0x01)!=0)
						   {
							   hammerHole=i-1;
							   hammer.x=holePositions[hammerHole]&0xFFFF;
							   hammer.y=holePositions[hammerHole]>>16;
							   break;
						   }
					   }
					   pressMask=0;//consume this...
				   }
				   break;
			   case 1:
				   // Value 1 is the down frame where hits are checked, and value 1 with counter
				   // 500 ends the swing.
				   hammer.advance(0,1,time>>3,80,2);
				   // The hammer spans its cell and the one below, so both repaint.
				   game.whackMapTiles.markCell(hammer.x/22,hammer.y/22);
				   game.whackMapTiles.markCell(hammer.x/22,hammer.y/22+1);
				   if((hammer.value==1)&&(hammer.counter>=500))
				   {
					   hammerState=0;
					   hammer.value=hammer.counter=0;
				   } else if(hammer.value==1)
				   {
					   for(int mole=0;mole<moleCount;mole++)
					   {
						   // Hits a rising or up mole in the hammered hole, or a retreating one
						   // still more than 11 pixels up.
						   if((hammerHole==moleHoles[mole])
								   &&(moleStates[mole]!=0)
								   &&(moleStates[mole]!=4)
								   &&((moleStates[mole]!=3)||
								   ((moleStates[mole]==3)&&
								    (moleOffsets[mole]>>13)>11)))
						   {
							   // Daze lasts 1000 timer units, 200 updates at time 40.
							   moleTimers[mole]=1000;
							   moles[mole].value=0;
							   moleStates[mole]=4;
							   timeLeft -= missPenalty;
							   baseDelay -= 25;
							   swingClean=false;
							   break;
						   }
					   }
				   } else
				   {
					   //still swinging down
					   break;
				   }
				   // A press while the hammer is down ends the swing early and stays in pressMask
				   // for the idle state.
				   if(pressMask!=0)
				   {
					 hammerState=0;
					 hammer.value=0;
				   }
				   // A swing that hit nothing on its first down update costs 512 life.
				   if(swingClean&&hitPending)
				   {
					   ShipwreckedCanvas.lifeValue-=512;
					   ShipwreckedCanvas.redrawLife = true;
				   }
				   hitPending=false;
				   break;
			   }//end hammer state switch
			   
			   //check if remaining timer has dropped to zero
			   if(timeLeft<=0)
			   {
					// Time-up is taken only when every mole is waiting; a mole still out keeps the
					// game active until it sinks.
					state=STATE_TIME_UP;
					game.needsRepaint=true;
					for(int mole=0;mole<moleCount;mole++)
					{
						if(moleStates[mole]!=0)
						{
							state=STATE_ACTIVE;
							game.needsRepaint=false;
						}
					}
			   }
			   
			   // Checked after time-up, so a death on the same update overrides it.
			   if (ShipwreckedCanvas.lifeValue<=0)
			   {
					state=STATE_DEAD;
					game.needsRepaint=true;
			   }
			   break;
		   case STATE_TIME_UP:
			   if(game.needsRepaint)
			   {
				   game.fadeOut();
			   } else
			   {
				   finished=true;
			   }
			   break;
		   case STATE_DEAD:
			   if(game.needsRepaint)
			   {
				   game.fadeOut();
			   } else
			   {
				   finished=true;
			   }
			   break;
		   }//end game state switch
	   }//end update
	   
	   public final void render(Graphics g)
	   {
		   switch (state)
		   {
		   case STATE_ACTIVE:
			   drawScene(g);
			   break;
		   }
	   }
	   
	   public final void drawScene(Graphics g)
	   {
		   //this game draws the map differently
		   int cell=0;
			   // Each cell packs a draw flag in bit 31, tile image in bits 0..5, column in bits
			   // 6..17 and row in bits 18..29; the scene is drawn 22 pixels down.
			   while ((cell = game.whackMapTiles.nextCell()) != -1)
			   {
			       if (((cell >> 31) & 0x1) != 0)
			       {
			    	   g.drawImage(ShipwreckedCanvas.tileImages[
			           		cell & 0x3F],
			                    ((cell >> 6) & 0xFFF) * 22 + 0,
			                    ((cell >> 18) & 0xFFF) * 22 + 22,
			                    0);
			       }
			   }
			   game.whackMapTiles.reset(false);
		   for (int mole=0;mole<moleCount;mole++)
		   {
			   if((moleStates[mole]!=0)
					   &&(moles[mole].value!=-1))
			   {
				   g.drawImage(
				       ShipwreckedCanvas.enemyImages[
				    frameOffsets[variant]+moles[mole].value],
				    	moles[mole].x,
				        22 + moles[mole].y,0);
				   // The effect is drawn once, then set to -1 so state 0 knows to erase it.
				   if(effectFlags[mole]==1)
				   {
					   g.drawImage(ShipwreckedCanvas.enemyImages[20],
							   22+moles[mole].x,
							   22 + (holePositions[moleHoles[mole]]>>16)-22,0);
					   effectFlags[mole]=-1;
				   }
				   // Hole and the tile beneath are drawn after the mole so they cover the part of
				   // the sprite below the hole.
				   g.drawImage(ShipwreckedCanvas.holeImages[0],
				        holePositions[moleHoles[mole]]&0xFFFF,
				        22 + (holePositions[moleHoles[mole]]>>16),0);
				    g.drawImage(ShipwreckedCanvas.tileImages[0],
					        holePositions[moleHoles[mole]]&0xFFFF,
					        22 + (holePositions[moleHoles[mole]]>>16)+22,0);
			   }
		   }
		   if(hammerState!=0)
		   {
			   g.drawImage(ShipwreckedCanvas.hammerImages[hammer.value],hammer.x,
						22+hammer.y,
						0);
		   }
	   }//end draw method
}//end class
