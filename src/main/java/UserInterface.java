/*
 * Runs a territory-claiming game on a canvas. A background thread loads one picture per level,
 * then every 30 ms moves the player and the Sparx in draw() and repaints. Each cell of dat keeps a
 * tag in its top byte (0 open, 1 claimed, 2 track start, 3 track, 4 border, 8 to 11 traced border)
 * and a color below it. When the player gets back to the border, check() measures each side and
 * clear() claims the smaller one. The level ends once the claimed share passes prz percent, and
 * touching a track costs a life through error().
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class UserInterface extends Canvas implements Runnable {
	static Random rand = new Random();
	spider spd; 
	boolean pause = true; 
	boolean end = false; 
	/**
	 * Level picture as 24-bit RGB per cell, row-major with row length wid; claimed cells show it,
	 * and it is shown whole when a level ends.
	 */
	int[] pic;  
	int[] dat;  
	boolean fin; 
	boolean button; 
	boolean inside; 
	/**
	 * True while the player is on the border rather than cutting a track.
	 */
	boolean back = true; 
	boolean over = false; 
	boolean changed = false; 
	boolean stop = false; 
	/**
	 * Game action of the last key press, 0 when none; the run loop waits on it between levels.
	 */
	int key; 
	int wid; 
	int hig; 
	int wi1; 
	int hi1; 
	int mx; 
	int my; 
	int max; 
	int lev = 0; 
	int x; 
	int y; 
	/**
	 * Tag of the cell the player stood on in the previous frame.
	 */
	int old; 
	int pics = 11; 
	/**
	 * Percent of cells that must be claimed to finish the level.
	 */
	int prz; 
	int sx; 
	int sy; 
	int dx; 
	int dy; 
	int liv = 5; 
	int last = 0; 
	/**
	 * Claimed cell count from the last clear(), shown as a percentage.
	 */
	int e; 
	int lc = 0x800000; 
	int pc = 0xd00000; 
	int sc = 0x90; 

	/**
	 * Returns max for an off-screen or non-border start and 1 for a track cell. From a border cell
	 * it walks connected tag-2 or tag-4 cells, retagging each with t so none is walked twice,
	 * until it reaches the tag-2 track start, and returns the walked length.
	 */
	private int check(int x, int y, int t) {
		if(x<0||x>wi1||y<0||y>hi1) return max;
		int i = x + y * wid, he = dat[i], tp = he >>> 24;
		if(tp == 3) return 1;
		if(tp != 4) return max;
		int leng = 1;
		do {
			dat[i] = (t << 24) | (he & ((1 << 24) - 1)); //recolor
			if (x > 0 && ((tp = dat[i - 1] >>> 24) == 2 || tp == 4)) { --x; --i; ++leng; continue;}
			if (x < wi1 && ((tp = dat[i + 1] >>> 24) == 2 || tp == 4)) { ++x; ++i; ++leng; continue;}
			if (y > 0 && ((tp = dat[i - wid] >>> 24) == 2 || tp == 4)) { --y; i-=wid; ++leng; continue;}
			if (y < hi1 && ((tp = dat[i + wid] >>> 24) == 2 || tp == 4)) { ++y; i+=wid; ++leng; continue;}
		} while (tp != 2);
		return leng;
	}

	/**
	 * First pass turns the chosen traced side into claimed picture cells and the other traced
	 * sides and all track cells into border. It also claims an open cell that directly follows a
	 * single such cell in scan order. Second pass fills each row rightward from a claimed cell up
	 * to a border cell, claims cells with a claimed neighbour above or below, and recounts e. With
	 * max 1000 and prz 78, the level ends at e = 781.
	 */
	private boolean clear(int typ) { 
		boolean ok = false; 
		int len = 0, h; 
		for(int i=0;i<max;i++) {
			h = dat[i] >>> 24; 
			if(h == typ) {
				if(!ok) --len; else { ok = false; len = 0; } 
				dat[i] = (1 << 24) | pic[i]; 
			} else if (h == 6 || h == 7 || h == 3 || h == 2) { 
				if(!ok) --len; else { ok = false; len = 0; } 
				dat[i] = 4 << 24; 
			} else if (h>=8 && h < 12) { 
				len = 0; ok = false; 
				dat[i] = 4 << 24; 
			} else if (h == 0 && len == -1) { 
				ok = true;
				dat[i] = (1 << 24) | pic[i]; 
			}
		}
		e = 0; 
		for (int i = 0; i < max; i++) {
			// Each row starts with no fill run in progress.
			if (i % wid == 0) len = 0; 
			h = dat[i] >>> 24; 
			if (h == 1) {
				len = 1; ++e; 
			} else if (h == 4) {
				len = 0; 
			} else if (h == 0 && len == 1) {
				dat[i] = (1 << 24) | pic[i];
				++e; 
			} else if (i >= wid && i < max - wid && (((dat[i-wid]>>>24 == 1 || dat[i+wid]>>>24 == 1) && h == 0) ||
					((dat[i-wid]>>>24 == 4 && dat[i+wid]>>>24 == 1 || dat[i-wid]>>>24 == 1 && dat[i+wid]>>>24 == 4) && h == 4))) {
				dat[i] = (1 << 24) | pic[i]; 
				++e; 
			}
		}
		return e > (max * prz)/100;
	}

	/**
	 * Dim grey for open cells. Each channel is doubled and capped at 255, the average is cut to
	 * 0..7 and put in the top three bits of each channel, leaving tag 0. A white pixel gives z 7,
	 * so each channel becomes 224.
	 */
	private int pic(int i) {
		int r = (pic[i]&0xff0000) >> 15; if (r > 0xff) r = 0xff;
		int g = (pic[i]&0xff00) >> 7; if (g > 0xff) g = 0xff;
		int b = (pic[i]&0xff) << 1; if (b > 0xff) b = 0xff;
		int z = (r + g + b) / 3 >> 5;
		return (z << 21) | (z << 13) | (z << 5);
	}

	/**
	 * Lost life: track cells go back to open grey, tag 6 cells become border, and the player
	 * returns to the track start cell.
	 */
	private void error() {
		for(int i=0;i<max;i++) { 
			int h = dat[i] >>> 24;
			if(h == 3 || h == 7) dat[i] = pic(i);
			else if (h == 6) dat[i] = 4 << 24;
			else if (h == 2) { dat[i] = 4 << 24; x = i % wid; y = i / wid; }
		}
		key = 0; 
		back = true; 
		old = 4; 
		// over turns true when lives reach 0.
		over = --liv == 0; 
		changed = true;
	}

	public UserInterface(spider s) {
		super();
		spd = s;
		// The bottom 14 pixels are kept for the status bar.
		wid = getWidth(); wi1 = wid-1; hig = getHeight() - 14; hi1 = hig - 1; 
		max = wid * hig;
		dat = new int[max]; pic = new int[max];
		// The thread starts at once but only flags redraws until status(1) clears pause.
		new Thread(this).start();
	}

	public void pause(int m) { 
		try {
			Thread.sleep(m);
		} catch(Exception e) {	}
	}

	public void run() {
		while(!end) { 
			// 98 - 22 = 76, and each getImage() adds 2, so level 1 needs 78% and level 11 needs
			// 98%.
			prz = 98 - pics * 2; 
			for(int l=0;l<pics;l++) { 
				getImage(); //init
				while(!fin&&!end) {
					if(pause) { 
						changed = true; 
					} else { 
						draw(); 
						if(over) {
							fin = true;
							// Game over: setting l to pics ends the level loop after the pause and
							// key wait below.
							lev = pics; 
							l = pics;
							getImage();
						}
						repaint();
					}
					pause(30);
				}	
				if(end) break; //exit if end
				// Show the finished picture for about 600 ms, then wait for any key.
				for(int t=0;t<20;t++) {
					if (!pause) { repaint(); } else changed = true;
					pause(30);
				}
				key = 0;
				while(key==0) {
					if (!pause) { repaint(); } else changed = true;
					pause(30);
				}
				fin = false;
			}
			lev = 0;liv = 5; over = false; 
			if(end) return;
		}
	}

	protected void paint(Graphics g) {
		if(fin) { 
			g.drawRGB(pic, 0, wid, 0, 0, wid, hig, false);
		} else if(changed) { 
			g.drawRGB(dat, 0, wid, 0, 0, wid, hig, false);
			changed = false;
		}
		g.setColor(0);
		g.fillRect(0, hig, wid, 14); //bottom bar
		g.setColor(pc);
		if (lev < pics) {
			g.drawString("level_" + lev, 3, hig+15, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("" + (e * 100) / max + "%|" + prz + "%", (wid>>1)-15, hig+15, Graphics.LEFT | Graphics.BOTTOM);
			for (int i = 0; i < liv; ++i) 
				g.drawString("*", (wid - i * 8 - 11), hig+16, Graphics.LEFT | Graphics.BOTTOM);//show lives
		} else { 
			g.drawString("(c)2oo7 games.example", 3, hig+14, Graphics.LEFT | Graphics.BOTTOM);
		}
		if(!fin) {
			// 7x7 patch around the player, clamped inside the field.
			int xx = x-3, yy = y-3;
			xx = Math.min(wi1-6, Math.max(0, xx));
			yy = Math.min(hi1-6, Math.max(0, yy));
			g.drawRGB(dat, xx+yy*wid, wid, xx, yy, 7, 7, false);
			// The Sparx patch grows with lev because it moves lev cells per frame.
			xx = sx-5-lev;
			yy = sy-5-lev;
			xx = Math.min(wid-lev*2-10, Math.max(0, xx));
			yy = Math.min(hig-lev*2-10, Math.max(0, yy));
			g.drawRGB(dat, xx+yy*wid, wid, xx, yy, 10+lev*2, 10+lev*2, false);
			g.setColor(pc);
			g.drawLine(x, y-2, x, y+2);
			g.drawLine(x-2, y-1, x, y+1);
			g.drawLine(x-2, y+1, x, y-1);
			g.drawLine(x+2, y-1, x, y+1);
			g.drawLine(x+2, y+1, x, y-1);
			g.setColor(sc);
			g.drawLine(sx, sy-3, sx, sy+3);
			g.drawLine(sx-3, sy-2, sx, sy);
			g.drawLine(sx-3, sy+2, sx, sy);
			g.drawLine(sx+3, sy-2, sx, sy);
			g.drawLine(sx+3, sy+2, sx, sy);

		}
	}

	public void keyPressed(int ky) {  //keys
		key = getGameAction(ky);
	}

	public void status(int i) { //status changed
		switch(i) { 
		case -1: end = true; break; //end
		case 0: pause = true; break; //pause
		case 1: pause = false; break; //resume
		}
	}

	private void getImage() { //init
		// The level number picks the resource, so level n loads /n.png.
		lev++; //increase level 
		x = 0; y = 0;
		back = true;
		prz += 2; 
		sx = wid >> 1; sy = hig >> 1;
		dx = dy = 1; 
		old = 4; 

		// The picture is centred along the longer screen side on a grey background.
		int w2 = Math.abs(wid - hig);
		boolean hori = wid > hig; 
		try {
			//load level from resource directory
			Image bak = Image.createImage(wid, hig);
			Graphics g = bak.getGraphics();
			Image img = Image.createImage("/" + lev + ".png");
			g.setColor(0x404040); 
			g.fillRect(0, 0, wid, hig);
			if (hori) {
				g.drawImage(img, w2 >> 1, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(img, 0, w2 >> 1, Graphics.LEFT | Graphics.TOP);
			}
			bak.getRGB(pic, 0, wid, 0, 0, wid, hig);
		} catch (Exception e) { }
		for (int i=0;i<max;i++) {
			// Dropping the alpha byte leaves room for the tag.
			pic[i] &= ((1 << 24) - 1);
			dat[i] = pic(i);
		}
		//draw border
		for (int i=0;i<wid;i++) { 
			// Frame of black border cells (tag 4, color 0) around the field.
			dat[i] = 4 << 24;
			dat[max - i - 1] = 4 << 24;
		}
		for (int i=1;i<hi1;i++) {
			dat[i * wid] = 4 << 24;
			dat[max - i * wid - 1] = 4 << 24;
		}
		changed = true;
		e = 0;
	}

	public void draw() { 
		
		//player
		int i = x + y * wid;
		// Moves one cell, and leaving an open cell marks it as track. While cutting (old 0),
		// reversing into the player's own track is refused.
		switch(key) {
		case UP:
			if (old == 0 && last == DOWN) { key = 0; break; } 
			if (y > 0) {
				if (dat[i] >>> 24 == 0) dat[i] += 3 << 24; // leave tracks
				y--;
			}
			break;
		case RIGHT:
			if (old == 0 && last == LEFT) { key = 0; break; } 
			if (x < wi1) {
				if(dat[i] >>> 24 == 0) dat[i] += 3 << 24; // leave tracks
				x++;
			}
			break;
		case DOWN:
			if (old == 0 && last == UP) { key = 0; break; } 
			if (y < hi1) {
				if (dat[i] >>> 24 == 0) dat[i] += 3 << 24; // leave tracks
				y++;
			}
			break;
		case LEFT:
			if (old == 0 && last == RIGHT) { key = 0; break; } 
			if (x > 0) {
				if (dat[i] >>> 24 == 0) dat[i] += 3 << 24; // leave tracks
				x--;
			}
			break;
		case GAME_D:
			try {
				spd.destroyApp(false);
				spd.notifyDestroyed();
			} catch(Exception e) {}
			break;
		}
		int cur = x + y * wid;
		int hal = dat[cur] >>> 24;
		if (last != key) stop = false; //stopping
		// Holding a key along the border sets stop. The step into open or claimed ground is undone
		// and old set to 0, so the check below clears key and the player halts there.
		if (hal < 2 && stop) {
			old = 0; cur = i; stop = false; hal = 4; x = cur % wid; y = cur / wid; 
		}
		if (hal == 4 && old == 4 && key > 0) stop = true; 
		if (hal == 3 || hal == 2 || hal == 6 || hal == 7) error(); //collision, lose a life
		// Arriving on the border from open ground ends movement.
		if (hal == 4 && old < 3) key = 0; 
		// When next to the border while cutting, the player snaps one step onto it and leaves
		// track behind.
		if (!back && hal != 4) { //cut straight lines
			if (x > 0 && dat[cur - 1] >>> 24 == 4) { //left
				if (dat[cur] >>> 24 == 0) dat[cur] += 3 << 24;
				x--;
				i = cur; cur -= 1; hal = dat[cur] >>> 24;
			} else if (x < wi1 && dat[cur + 1] >>> 24 == 4) { //right
				if (dat[cur] >>> 24 == 0) dat[cur] += 3 << 24;
				x++;
				i = cur; cur += 1; hal = dat[cur] >>> 24;
			} else if (y > 0 && dat[cur - wid] >>> 24 == 4) { //up
				if (dat[cur] >>> 24 == 0) dat[cur] += 3 << 24;
				y--;
				i = cur; cur -= wid; hal = dat[cur] >>> 24;
			} else if (y < hi1 && dat[cur + wid] >>> 24 == 4) { //down
				if (dat[cur] >>> 24 == 0) dat[cur] += 3 << 24;
				y++;
				i = cur; cur += wid; hal = dat[cur] >>> 24;
			}
		}
		// Track closed: mark both ends, trace the border in four directions, and claim the side
		// with the shortest trace.
		if (!back && hal == 4) { //border or track
			dat[cur] += 2 << 24; 
			dat[i] += 3 << 24;
			int e1 = check(x - 1, y, 8); //left
			int e2 = check(x + 1, y, 9); //right
			int e3 = check(x, y - 1, 10); //up
			int e4 = check(x, y + 1, 11); //down
			int e5 = Math.min(Math.min(e1, e2), Math.min(e3, e4)); //min. area size
			if (e1 == e5) fin = clear(8); //fill the smaller area
			else if (e2 == e5) fin = clear(9);
			else if (e3 == e5) fin = clear(10);
			else if (e4 == e5) fin = clear(11);
			back = true; //swap
			key = 0;
			changed = true;
		} else if (back && hal == 0) 
			{ back = false; dat[i] = (2 << 24) | (dat[i] & ((1 << 24) - 1)); }
		// Restore the cell the player left from the player color: claimed cells show the picture
		// again, and border cells turn black.
		int prev = dat[i] >>> 24;
		if(prev == 1) dat[i] = (1 << 24) | pic[i]; // heal
		else if(prev == 4) dat[i] = 4 << 24; 
		old = hal; 
		last = key; 
		// Sparx
		for(int l=0;l<lev;l++) { 
			// Each step flips each axis with chance (lev+1)/1000, for example 4/1000 at level 3.
			if (rand.nextInt(1000) <= lev) dx = -dx; //random direction change
			if (rand.nextInt(1000) <= lev) dy = -dy;
			int bl = sx, bu = sy; 
			sx += dx; sy += dy; 
			// Keep the Sparx at least two cells from the screen edge.
			if(sx < 2 || sx > wi1-2) { dx = -dx; sx += dx; } //rebound
			if(sy < 2 || sy > hi1-2) { dy = -dy; sy += dy; }
			int tst = sx + sy * wid;
			// test for rebound
			int ts = dat[(tst + max) % max] >>> 24;
			if(ts == 3 || ts == 2 || ts == 6 || ts == 7) error(); 
			else if(ts == 4 || ts == 1) { dx = -dx; dy = -dy; sx += dx; sy += dy; }
			tst = sx + sy * wid;
			// If the Sparx is still on claimed ground after bouncing, it steps back. If that cell
			// is claimed too, up to lev*3 random spots are tried for an open cell, and the level
			// ends if none is found.
			if (dat[(tst + max) % max] >>> 24 == 1) { // is in area
				sx = bl; sy = bu;
				if (dat[sx + sy * wid] >>> 24 == 1) { //map filled
					boolean fr = false; //try to place new sparx
					for (int rt=0;rt<lev * 3;++rt) {
						sx = rand.nextInt(wid);
						sy = rand.nextInt(hig);
						if (dat[sx + sy * wid] >>> 24 == 0) { fr = true; break; }
					}
					if(!fr) fin = true; //level done, no place for sparx
				}
			}
		}
		// The player is drawn by writing lc into the color bits while keeping the tag.
		if (!changed) dat[cur] = (dat[cur] & ~((1 << 24) - 1)) | lc; // draw player
	}
	
}
