/*
 * Draws and runs a 4x4 sliding-tile merge game on a custom Android view. A swipe picks a
 * direction, and a slide method moves tile indices in matrix and marks merges on Tile objects.
 * cleanUpAfterMove records each tile's target cell, and onDraw then animates tiles from (i0,j0) to
 * (i,j) over up to 300 ms. After that, cleanUpAfterAnimation applies merges, scores and removals,
 * and addTile spawns a tile that grows in. The status field drives the cycle: ST_WAIT_INPUT
 * accepts swipes, ST_ANIMATION and ST_NEW_TILE request frames until done, and ST_GAME_LOST waits
 * for a tap. Layout and bitmaps are prepared on the first draw, because they depend on the
 * measured view size.
 */
package com.telrevel.game11;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class View11 extends View {
	/**
	 * Current phase of the game loop; onDraw and the touch listener both read and change it to
	 * decide what to draw and which input to accept.
	 */
	int status;
	
	final int ST_HELP = 0;
	final int ST_WAIT_INPUT = 5;
	final int ST_ANIMATION = 10;
	final int ST_NEW_TILE = 15;
	final int ST_GAME_LOST = 20;
	final int ST_GAME_WON = 25;
	final int MAX_TILES_TYPES = 13;
	/**
	 * Milliseconds per animation unit: a slide moves one cell per unit and lasts at most three
	 * units, and a new tile grows to full size in about one unit.
	 */
	final int TIME_STEP = 100;

	static final int MATRIX_SIZE = 4;
	private static final String TAG = "Ev-View";
	// These defines affect size of background and tiles
	final int ORIGINAL_TILE_WIDTH = 225;
	final int ORIGINAL_GREED_WIDTH = 35;
	/**
	 * Each cell holds an index into tiles, not a value; index 0 points at the placeholder in slot
	 * 0, so a zero entry means an empty cell.
	 */
	public int matrix[][] = new int[MATRIX_SIZE][MATRIX_SIZE];
	public int savedmatrix[][] = new int[MATRIX_SIZE][MATRIX_SIZE];
	/**
	 * Indexed by tile value: loadBitmaps adds the 13 images in order, so tileImages.get(v) is the
	 * picture for value v and index 0 is the empty-cell picture.
	 */
	public ArrayList<Bitmap> tileImages = new ArrayList<Bitmap>();
	/**
	 * Slot 0 is a placeholder built with value 0 by populateMatrix; real tiles start at index 1,
	 * which is why the per-tile drawing loops start at 1. A merged-away tile leaves matrix but
	 * stays in this list until cleanUpAfterAnimation removes it.
	 */
	public ArrayList<Tile> tiles = new ArrayList<Tile>();
	int maxX, maxY;
	/**
	 * Scratch pixel coordinates that onDraw reuses for the tile being drawn.
	 */
	float x, y;
	/**
	 * Touch-down point, compared with the lift-off point to classify a swipe.
	 */
	float oldX, oldY;	
	/**
	 * x0 and y0 are the board's top-left pixel corner.
	 */
	int x0, y0, x1, y1;
	int tileWidth, greedWidth, greedSize;
	long time0;
	Matrix transform = new Matrix();
	private Paint text1Paint, text2Paint, text3Paint, box1Paint, box2Paint, box3Paint, greedPaint;
	private Rect greedRect;
	/**
	 * These are static, so score and best are shared by every instance of this view for the life
	 * of the process.
	 */
	public static int scores = 0, savedscores = 0, maxScores = 0;
	public Boolean initialized = false, startAnimation = false;
	boolean showAds = false;
	public int adHeight = 50;
	int nrotate = 0;
	/**
	 * Header layout computed in setDimensions: bx and by bound the three rounded boxes, br is
	 * their corner radius, and tx and ty place text.
	 */
	float bx1, bx2, bx3, bx4, bx5, bx6, by1, by2, br;
	float tx1, tx2, tx3, ty1, ty2, ty3, ty4;
	
	
	private OnTouchListener mTouchListener = new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					boolean moved = false;
					// When the game is lost, any lift-off restarts it, wherever the finger is.
					if (status == ST_GAME_LOST && event.getAction() == MotionEvent.ACTION_UP) {
						newGame();
					} else {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							oldX = event.getX();
							oldY = event.getY();
						}
						if (status == ST_WAIT_INPUT && event.getAction() == MotionEvent.ACTION_UP) {
							float rx, ry;
							rx = event.getX();
							ry = event.getY();
							// Ratio of horizontal to vertical distance; below 1 the swipe counts
							// as vertical. Example: dx=30 and dy=-120 give 0.25, so slideUp. With
							// dy=0 the float division gives infinity and the swipe is horizontal;
							// when both are zero, the tap branch below catches it first.
							float ratio = Math.abs((rx - oldX) / (ry - oldY));
							// A gesture that starts inside the New Game box restarts the game,
							// wherever it ends.
							if (oldX > bx1 && oldX < bx2 && oldY > by1 && oldY < by2) {
								newGame();
							} else if (Math.abs(rx - oldX) < tileWidth / 4.0f && Math.abs(ry - oldY) < tileWidth / 4.0f) {
								// nothing to do..
							} else {
								if (ratio < 1) {
									if (ry - oldY < 0) {
										moved = slideUp();
									} else {
										moved = slideDown();
									}
								} else {
									if (rx - oldX < 0) {
										moved = slideLeft();
									} else {
										moved = slideRight();
									}
								}
								sendLog("mTouchListener 1 moved = " + moved);
								if (moved) {
									status = ST_ANIMATION;
									// Only a move that changed the board starts the animation, and
									// target cells are written before invalidate so the first
									// animated frame interpolates from old to new cells.
									cleanUpAfterMove();
									time0 = SystemClock.elapsedRealtime();
									invalidate();
								}
							}
						}
					}
					return false;
				}
			};

	
	public View11(Context context) {
		super(context);
		setOnTouchListener(mTouchListener);
	}

	public View11(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mTouchListener);
	}

	public View11(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(mTouchListener);
	}

	/**
	 * Rebuilds tiles and matrix from a grid of tile values, such as one from getTable. Non-zero
	 * cells become tiles numbered 1, 2, ... in row-major order, and each cell stores its number.
	 * Example: values only at (0,1) and (3,3) give three tiles, with matrix[0][1]=1 and
	 * matrix[3][3]=2.
	 */
	public void populateMatrix(int tmatrix[][]) {
		int count = 0;
		tiles.clear();
		tiles.add(new Tile(0, 0, 0));
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				if (tmatrix[i][j] == 0) {
					matrix[i][j] = 0;
				} else {
					count++;
					tiles.add(new Tile(i, j, tmatrix[i][j]));
					matrix[i][j] = count;
				}
			}
		}
	}

	/**
	 * Scales each image to a tileWidth square, so setDimensions must run first.
	 */
	public void loadBitmaps() {
		Bitmap tBitmap;
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_00);
		sendLog("initialization 2.3  tBitmap" + tBitmap);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_01);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_02);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_03);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_04);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_05);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_06);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_07);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_08);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_09);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_10);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_11);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
		tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tile_12);
		tileImages.add(Bitmap.createScaledBitmap(tBitmap, tileWidth, tileWidth, false));
	}

	/**
	 * Fits four tiles and five gaps across the width in the 225:35 proportion, 1075 units in all.
	 * Example: maxX=1080 gives tileWidth 1080*225/1075=226, greedWidth 35, greedSize 1079 and
	 * x0=0; integer division leaves about a pixel of slack.
	 */
	public void setDimensions() {
		maxX = getWidth();
		maxY = getHeight();
		sendLog("initialization 0  maxX = " + maxX);
		tileWidth = maxX * ORIGINAL_TILE_WIDTH / (ORIGINAL_TILE_WIDTH * MATRIX_SIZE + ORIGINAL_GREED_WIDTH * (MATRIX_SIZE + 1));
		greedWidth = maxX * ORIGINAL_GREED_WIDTH / (ORIGINAL_TILE_WIDTH * MATRIX_SIZE + ORIGINAL_GREED_WIDTH * (MATRIX_SIZE + 1));
		greedSize = greedWidth * (MATRIX_SIZE + 1) + tileWidth * MATRIX_SIZE;
		x0 = (maxX - greedSize) / 2;
		y0 = (maxY - greedSize) / 2;
		// With ads, the board shifts down by half of adHeight, but is pulled back up when its
		// bottom would come within 5 pixels of the view's bottom edge.
		if(showAds){
			if(adHeight==0)adHeight=50;
			sendLog("setDimensions 2 "+adHeight);
			y0 = (maxY + adHeight - greedSize)/2;

			if(y0+greedSize+5 > maxY) y0 = maxY - greedSize - 10;
		}
		sendLog("setDimensions 3 "+y0);
		greedRect = new Rect(x0, y0, x0 + greedSize, y0 + greedSize);
		greedPaint = new Paint();
		greedPaint.setARGB(255, 187, 173, 160);
		sendLog("setDimensions 3.1  size tileImages = " + tileImages.size());
		sendLog("setDimensions 3.2  size tiles = " + tiles.size());
		text1Paint = new Paint();
		text1Paint.setTextAlign(Paint.Align.CENTER);
		text1Paint.setColor(0xFFFFFFFF);
		text1Paint.setAntiAlias(true);
		// Text sizes scale with y0, the height of the band above the board, so the header fits any
		// aspect ratio.
		text1Paint.setTextSize((float) y0 / 5);
		sendLog("setDimensions 3.4  text1Paint = " + text1Paint);
		text2Paint = new Paint(text1Paint);
		text2Paint.setTextSize((float) y0 / 4);
		text3Paint = new Paint(text2Paint);
		text3Paint.setColor(0xFF000000);
		text3Paint.setTextSize((float) y0 / 4);
		sendLog("setDimensions 3.4  text3Paint = " + text3Paint);
		box1Paint = new Paint();
		box1Paint.setARGB(255, 50, 50, 40);
		box2Paint = new Paint(box1Paint);
		box2Paint.setARGB(255, 90, 90, 80);
		sendLog("setDimensions 3.4  box2Paint = " + box2Paint);

		// Boxes span 15% to 75% of the header band vertically and 3-33%, 35-65% and 67-98% of the
		// width; tx values sit near each box's center, and ty3 and ty4 place help lines below the
		// board.
		by1 = y0 * 0.15f;
		by2 = y0 * 0.75f;
		bx1 = maxX * 0.03f;
		bx2 = maxX * 0.33f;
		bx3 = maxX * 0.35f;
		bx4 = maxX * 0.65f;
		bx5 = maxX * 0.67f;
		bx6 = maxX * 0.98f;
		br = greedWidth / 3.0f;
		tx1 = maxX * 0.18f;
		tx2 = maxX * 0.5f;
		tx3 = maxX * 0.82f;
		ty1 = y0 * 0.4f;
		ty2 = y0 * 0.65f;
		ty3 = maxY - y0 * 0.6f;
		ty4 = maxY - y0 * 0.2f;
	}

	/**
	 * Runs from the first onDraw because getWidth and getHeight only have real values once the
	 * view is laid out. It expects populateMatrix to have run: a tiles list holding only the
	 * placeholder means an empty board, so two tiles are spawned; otherwise the restored board
	 * waits for input.
	 */
	public void initialization() {
		setDimensions();
		loadBitmaps();
		status=ST_WAIT_INPUT;
		if (tiles.size() == 1) {
			addTile();
			addTile();
			status=ST_NEW_TILE;
		}
		sendLog("initialization 4  size tiles = " + tiles.size());
		initialized = true;
	}

	/**
	 * Adds a Tile in an empty cell and starts its grow-in animation; a full board sets
	 * ST_GAME_LOST instead.
	 */
	public void addTile() {
		sendLog("addTile 0");
		int i = 0, j = 0, di = 0, dj = 0, k = 0;
		Boolean ifadded = false, ifpossible = false;
		// The break leaves only the inner loop, so di and dj end as the leftmost empty cell of the
		// lowest row that has one; this is the fallback spot.
		for (i = 0; i < MATRIX_SIZE; i++) {
			for (j = 0; j < MATRIX_SIZE; j++) {
				if (matrix[i][j] == 0) {
					ifpossible = true;
					k++;
					di = i;
					dj = j;
					sendLog("addTile 0.1 i = " + i);
					sendLog("addTile 0.2 j = " + j);
					break;
				}
			}
		}
		if (ifpossible) {
			// Up to 20 random picks spread spawns out; if every pick lands on an occupied cell,
			// the fallback cell is used, so the tile always goes to an empty cell.
			for (int a = 0; a < 20; a++) {
				i = (int) (Math.random() * MATRIX_SIZE);
				j = (int) (Math.random() * MATRIX_SIZE);
				sendLog("addTile 0.51 i = " + i);
				sendLog("addTile 0.52 j = " + j);
				if (matrix[i][j] == 0) {
					ifadded = true;
					break;
				}
			}
			if (!ifadded) {
				i = di;
				j = dj;
			}
			tiles.add(new Tile(i, j));
			// The new tile's index is its position at the end of the list.
			matrix[i][j] = tiles.size() - 1;
			status = ST_NEW_TILE;
			time0 = SystemClock.elapsedRealtime();
			status = ST_NEW_TILE;
			invalidate();
		}
		else{
			status = ST_GAME_LOST;
		}
	}
	

	/**
	 * Returns a new grid turned a quarter turn clockwise: the cell at row i, column j moves to row
	 * j, column N-1-i. Example: (0,0) goes to the top-right (0,3), and (3,0) goes to (0,0). The
	 * input grid is left unchanged.
	 */
	public int[][] rotateMatrix(int tmatrix[][]) {
		sendLog("rotateMatrix 0");
		int[][] rmatrix = new int[MATRIX_SIZE][MATRIX_SIZE];
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				rmatrix[j][MATRIX_SIZE-i-1] = tmatrix[i][j];
			}
		}
		return rmatrix;
	}
		
	/**
	 * Moves tiles toward the last row, merges equal neighbours and returns whether anything
	 * changed. Each pass shifts a tile at most one row into a gap, and a tile travels at most
	 * three rows, so four passes settle the board. A merge only marks the Tiles; values rise
	 * later, in cleanUpAfterAnimation.
	 */
	public boolean slideDown() {
		boolean moved = false;
		for (int t = 0; t < MATRIX_SIZE; t++) {
			for (int i = MATRIX_SIZE - 1; i > 0; i--) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					if (matrix[i][j] == 0) {
						matrix[i][j] = matrix[i - 1][j];
						matrix[i - 1][j] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
					// evolved stays set for the rest of the move, so a tile merges at most once
					// per slide: four equal tiles in a column become two, not one. Values rise
					// only after the animation, so without the flag a merged tile would still
					// match its old equal.
					if (matrix[i][j] != 0 && tiles.get(matrix[i][j]).value == tiles.get(matrix[i - 1][j]).value 
							 && tiles.get(matrix[i][j]).evolved == false
							 && tiles.get(matrix[i - 1][j]).evolved == false 
							) {
						// The upper tile's target cell becomes the lower tile's cell, so it
						// animates into the merge; clearing its matrix cell leaves it only in
						// tiles, where the animation still draws it.
						tiles.get(matrix[i - 1][j]).evolveTo(tiles.get(matrix[i][j]).value);
						tiles.get(matrix[i][j]).evolve();						
						tiles.get(matrix[i - 1][j]).i = i;
						tiles.get(matrix[i - 1][j]).j = j;
						matrix[i - 1][j] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
				}
			}
		}
		return moved;
	}

	/**
	 * Reports whether any move exists: an empty cell, or two equal horizontal or vertical
	 * neighbours. It compares values through tiles, so every matrix index must be valid.
	 */
	public boolean availableMove(){
		boolean available = false;
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				if(matrix[i][j]==0)available = true;
				if(i < MATRIX_SIZE - 1 && tiles.get(matrix[i][j]).value == tiles.get(matrix[i + 1][j]).value)available = true;
				if(j < MATRIX_SIZE - 1 && tiles.get(matrix[i][j]).value == tiles.get(matrix[i][j + 1]).value)available = true;
			}
		}
		return available;
	}
	/**
	 * Mirror of slideDown toward row 0: scanning from the top lets each gap pull in the tile just
	 * below it.
	 */
	public boolean slideUp() {
		boolean moved = false;
		for (int t = 0; t < MATRIX_SIZE; t++) {
			for (int i = 0; i < MATRIX_SIZE - 1; i++) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					if (matrix[i][j] == 0) {
						matrix[i][j] = matrix[i + 1][j];
						matrix[i + 1][j] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
					if (matrix[i][j] != 0 && tiles.get(matrix[i][j]).value == tiles.get(matrix[i + 1][j]).value 
							 && tiles.get(matrix[i][j]).evolved == false
							 && tiles.get(matrix[i + 1][j]).evolved == false 
							 ) {
						tiles.get(matrix[i + 1][j]).evolveTo(tiles.get(matrix[i][j]).value);
						tiles.get(matrix[i + 1][j]).i = i;
						tiles.get(matrix[i + 1][j]).j = j;
						tiles.get(matrix[i][j]).evolve();
						matrix[i + 1][j] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
				}
			}
		}
		return moved;
	}
	
	/**
	 * Mirror of slideDown along rows, toward the last column.
	 */
	public boolean slideRight() {
		boolean moved = false;
		for (int t = 0; t < MATRIX_SIZE; t++) {
			for (int j = MATRIX_SIZE - 1; j > 0; j--) {
				for (int i = 0; i < MATRIX_SIZE; i++) {
					if (matrix[i][j] == 0) {
						matrix[i][j] = matrix[i][j - 1];
						matrix[i][j - 1] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
					if (matrix[i][j] != 0 && tiles.get(matrix[i][j]).value == tiles.get(matrix[i][j - 1]).value
							 && tiles.get(matrix[i][j]).evolved == false
							 && tiles.get(matrix[i][j - 1]).evolved == false
							 ) {
						tiles.get(matrix[i][j - 1]).evolveTo(tiles.get(matrix[i][j]).value);
						tiles.get(matrix[i][j]).evolve();						
						tiles.get(matrix[i][j - 1]).i = i;
						tiles.get(matrix[i][j - 1]).j = j;
						matrix[i][j - 1] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
				}
			}
		}
		sendLog("slideDown 3 moved = "+moved);
		return moved;
	}
	
	/**
	 * Mirror of slideDown toward column 0.
	 */
	public boolean slideLeft() {
		boolean moved = false;
		for (int t = 0; t < MATRIX_SIZE; t++) {
			for (int j = 0; j < MATRIX_SIZE - 1; j++) {
				for (int i = 0; i < MATRIX_SIZE; i++) {
					if (matrix[i][j] == 0) {
						matrix[i][j] = matrix[i][j + 1];
						matrix[i][j + 1] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
					if (matrix[i][j] != 0
							&& tiles.get(matrix[i][j]).value == tiles.get(matrix[i][j + 1]).value 
							 && tiles.get(matrix[i][j]).evolved == false
							 && tiles.get(matrix[i][j + 1]).evolved == false
							 ) {
						tiles.get(matrix[i][j + 1]).evolveTo(tiles.get(matrix[i][j]).value);
						tiles.get(matrix[i][j + 1]).i = i;
						tiles.get(matrix[i][j + 1]).j = j;
						tiles.get(matrix[i][j]).evolve();						
						matrix[i][j + 1] = 0;
						if (matrix[i][j] != 0)
							moved = true;
					}
				}
			}
		}
		return moved;
	}

	/**
	 * Writes each cell's final coordinates into the tile stored there, while i0 and j0 keep the
	 * pre-move cell, so onDraw has both ends of each path. Every empty cell writes into the
	 * placeholder, which the animation loop skips.
	 */
	public void cleanUpAfterMove() {
		// update position of tiles
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				tiles.get(matrix[i][j]).i = i;
				tiles.get(matrix[i][j]).j = j;
			}
		}
		for (int a = 1; a < tiles.size(); a++) {
			if (tiles.get(a).disappeared) {
			}
		}
		sendLog("cleanUpAfterMove 1");
	}
	
	/**
	 * Runs once the slide animation ends: it makes each tile's start cell its current cell, then
	 * applies merges and removals.
	 */
	public void cleanUpAfterAnimation() {
		// update position of tiles
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				tiles.get(matrix[i][j]).i = i;
				tiles.get(matrix[i][j]).i0 = i;
				tiles.get(matrix[i][j]).j = j;				
				tiles.get(matrix[i][j]).j0 = j;
			}
		}
		// Walking backward means tiles.remove(a) only shifts indices already visited.
		for (int a = tiles.size() - 1; a > 0; a--) {
			// A merged tile rises one level and gets newTile so ST_NEW_TILE plays its grow-in. The
			// level is capped at 12, the last image, so a merge of two value-12 tiles scores 4096
			// again instead of asking for a missing bitmap.
			if (tiles.get(a).evolved) {
				tiles.get(a).evolved = false;
				tiles.get(a).newTile = true;
				tiles.get(a).value++;
				if (tiles.get(a).value == MAX_TILES_TYPES) {
					tiles.get(a).value = (MAX_TILES_TYPES-1);
				}
				// The score adds 2 to the power of the new value. A merge that yields value 3 adds 8.
				scores += Math.pow(2, tiles.get(a).value);
				if (scores > maxScores) {
					maxScores = scores;
				}
			}
			if (tiles.get(a).disappeared) {
				tiles.remove(a);
			}
		}
		// Removals shifted indices, so matrix is rebuilt from each tile's own recorded cell.
		for (int a = 0; a < tiles.size(); a++) {
			matrix[tiles.get(a).i][tiles.get(a).j] = a;
		}
		sendLog("cleanUpAfterAnimation 1");
	}
	
	/**
	 * Turns the index grid back into tile values, with 0 where a cell points at the placeholder;
	 * passing the result to populateMatrix rebuilds an equivalent board.
	 */
	public int[][] getTable() {
		int tmatrix[][] = new int[MATRIX_SIZE][MATRIX_SIZE];
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				tmatrix[i][j] = tiles.get(matrix[i][j]).value;
			}
		}
		return tmatrix;
	}

	/**
	 * Resets the board and current score but keeps maxScores. populateMatrix with an all-zero grid
	 * recreates the placeholder that addTile's index arithmetic needs.
	 */
	public void newGame() {
		tiles.clear();
		scores = 0;
		int tmatrix[][] = new int[MATRIX_SIZE][MATRIX_SIZE];
		for (int i = 0; i < MATRIX_SIZE; i++) {
			for (int j = 0; j < MATRIX_SIZE; j++) {
				tmatrix[i][j] = 0;
			}
		}
		populateMatrix(tmatrix);
		addTile();
		addTile();
		invalidate();
	}

	/**
	 * Draws the board for the current status and advances the state machine; the animating states
	 * call invalidate for the next frame until they finish.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		sendLog("onDraw  0 status = "+ status);

		if (!initialized) {
			initialization();
		}
		canvas.drawARGB(255, 200, 200, 100);
		canvas.drawRect(greedRect, greedPaint);
		long time;
		switch (status) {
		// A settled board; checking availableMove here sends a stuck board to the lost screen.
		case ST_WAIT_INPUT:
			for (int i = 0; i < MATRIX_SIZE; i++) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					x = x0 + (tileWidth + greedWidth) * j + greedWidth;
					y = y0 + (tileWidth + greedWidth) * i + greedWidth;
					canvas.drawBitmap(tileImages.get(tiles.get(matrix[i][j]).value), x, y, null);
				}
			}
			if(!availableMove()){
				status = ST_GAME_LOST;
				invalidate();
			}
			
			break;
		case ST_ANIMATION:
			sendLog("onDraw 2 animation");
			// Every cell first gets the empty image, so cells vacated mid-slide show a gap under
			// the moving tiles.
			for (int i = 0; i < MATRIX_SIZE; i++) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					x = x0 + (tileWidth + greedWidth) * j + greedWidth;
					y = y0 + (tileWidth + greedWidth) * i + greedWidth;
					canvas.drawBitmap(tileImages.get(0), x, y, null);
				}
			}		
			time = SystemClock.elapsedRealtime();
			// Elapsed time in 100 ms units, capped at 3, the longest slide.
			float t = (float) (time - time0) / TIME_STEP;
			if (t > 3)
				t = 3;
			float progress;
			sendLog("onDraw 2.1 t = "+t);
			for (int a = 1; a < tiles.size(); a++) {
				int i = tiles.get(a).i;
				int j = tiles.get(a).j;
				int i0 = tiles.get(a).i0;
				int j0 = tiles.get(a).j0;
				// A slide changes only one coordinate, so this is the number of cells travelled.
				// The tile arrives at t = cells: 100 ms per cell, and 300 ms at most for three
				// cells.
				int cells = Math.abs(i0 + j0 - i - j);
				// A tile that did not move has cells 0; while t is positive the float division
				// gives infinity, clamped to 1, so the tile stays put. Example: a tile going from
				// column 0 to column 2 has cells 2 and sits halfway at t=1 (100 ms).
				progress = t / cells;
				if (progress > 1) progress = 1;
				x = x0 + ((1-progress)*j0 + progress*j) * (tileWidth + greedWidth) + greedWidth;
				y = y0 + ((1-progress)*i0 + progress*i) * (tileWidth + greedWidth) + greedWidth;
				sendLog("onDraw 2.1 a = "+a);
				sendLog("onDraw 2.1 i = "+i);
				sendLog("onDraw 2.1 i0 = "+i0);
				sendLog("onDraw 2.1 j = "+j);
				sendLog("onDraw 2.1 j0 = "+j0);
				sendLog("onDraw 2.1 x = "+x);
				sendLog("onDraw 2.1 y = "+y);
				canvas.drawBitmap(tileImages.get(tiles.get(a).value), x, y, null);
			}
			// cleanUpAfterAnimation must come before addTile so the new tile takes its index after
			// removals; addTile then switches status to ST_NEW_TILE.
			if (t >= 3) {
				status = ST_WAIT_INPUT;
				cleanUpAfterAnimation();
				addTile();
				invalidate();
			}
			invalidate();
			break;
		case ST_NEW_TILE:
			for (int i = 0; i < MATRIX_SIZE; i++) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					x = x0 + (tileWidth + greedWidth) * j + greedWidth;
					y = y0 + (tileWidth + greedWidth) * i + greedWidth;
					// A growing tile gets the empty image underneath, so the shrunken bitmap sits
					// on a blank cell.
					if (tiles.get(matrix[i][j]).newTile) {
						canvas.drawBitmap(tileImages.get(0), x, y, null);
					} else {
						canvas.drawBitmap(tileImages.get(tiles.get(matrix[i][j]).value), x, y, null);
					}
				}
			}
			sendLog("onDraw  1 status = "+ status);
			time = SystemClock.elapsedRealtime();
			// Scale grows from 0.1 at time0 to 1.1 after one TIME_STEP.
			double scale = (double) (time - time0) / TIME_STEP + 0.1;
			for (int a = 1; a < tiles.size(); a++) {
				if (tiles.get(a).newTile) {
					int i = tiles.get(a).i;
					int j = tiles.get(a).j;
					x = x0 + (tileWidth + greedWidth) * j + greedWidth;
					y = y0 + (tileWidth + greedWidth) * i + greedWidth;
					sendLog("onDraw  1.1 t = "+scale);
					sendLog("onDraw  1.2 i = "+i);
					sendLog("onDraw  1.3 j = "+j);
					transform.reset();
					if (scale < 1.1) {
						transform.postScale((float) scale, (float) scale);
						// The offset keeps the scaled tile centred: at scale 0.5 with tileWidth
						// 200, it is drawn 50 pixels in from each edge.
						transform.postTranslate((float) (x + tileWidth * (1 - scale) / 2),
								(float) (y + tileWidth * (1 - scale) / 2));
						canvas.drawBitmap(tileImages.get(tiles.get(matrix[i][j]).value), transform, null);
						invalidate();
					} else {
						canvas.drawBitmap(tileImages.get(tiles.get(matrix[i][j]).value), x, y, null);
						// At full size the flag clears, and the next status depends on whether any
						// move remains.
						tiles.get(matrix[i][j]).newTile = false;
						sendLog("onDraw  1.5 available = "+ availableMove());
						if(availableMove()){
							status = ST_WAIT_INPUT;
						}
						else{
							status = ST_GAME_LOST;
							invalidate();
						}
						
					}
				}
			}
			break;
		// The last board stays visible under a translucent overlay carrying the message.
		case ST_GAME_LOST:
			sendLog("onDraw 2.1 game lost ");
			for (int i = 0; i < MATRIX_SIZE; i++) {
				for (int j = 0; j < MATRIX_SIZE; j++) {
					x = x0 + (tileWidth + greedWidth) * j + greedWidth;
					y = y0 + (tileWidth + greedWidth) * i + greedWidth;
					canvas.drawBitmap(tileImages.get(tiles.get(matrix[i][j]).value), x, y, null);
				}
			}
			Paint tPaint = new Paint();
			tPaint.setARGB(200, 187, 173, 160);
			tPaint.setTextSize(maxX / 4);
			tPaint.setTypeface(Typeface.DEFAULT_BOLD);
			tPaint.setTextAlign(Paint.Align.CENTER);
			tPaint.setAntiAlias(true);
			canvas.drawRect(greedRect, tPaint);
			tPaint.setARGB(255, 0, 0, 0);
			canvas.drawText("Game", maxX / 2, maxY / 2 - maxX * 0.02f, tPaint);
			canvas.drawText("over!", maxX / 2, maxY / 2 + maxX * 0.21f, tPaint);
			break;
		}
		// The header is drawn in every status; its first box is the same rectangle the touch
		// listener tests for a restart.
		RectF rf;
		rf = new RectF(bx1, by1, bx2, by2);
		canvas.drawRoundRect(rf, br, br, box1Paint);
		canvas.drawText(getResources().getString(R.string.newgame), tx1, ty1, text1Paint);
		canvas.drawText(getResources().getString(R.string.game), tx1, ty2, text1Paint);

		rf = new RectF(bx3, by1, bx4, by2);
		canvas.drawRoundRect(rf, br, br, box2Paint);
		canvas.drawText(getResources().getString(R.string.score), tx2, ty1, text1Paint);
		canvas.drawText("" + scores, tx2, ty2, text2Paint);

		rf = new RectF(bx5, by1, bx6, by2);
		canvas.drawRoundRect(rf, br, br, box2Paint);
		canvas.drawText(getResources().getString(R.string.best), tx3, ty1, text1Paint);
		canvas.drawText("" + maxScores, tx3, ty2, text2Paint);

		// Help lines appear in the band below the board only when no ads are shown.
		if (!showAds) {
			canvas.drawText(getResources().getString(R.string.help1), tx2, ty3, text3Paint);
			canvas.drawText(getResources().getString(R.string.help2), tx2, ty4, text3Paint);
		}
		sendLog("onDraw 1");
	}

	/**
	 * All debug output goes through here at verbose level under TAG.
	 */
	public void sendLog(String txt) {
		Log.v(TAG, txt);
	}

}
