package com.telrevel.game11;

/*
 * Tile on the game field
 */
public class Tile {
	public int value;
	// i -> y , j -> x
	//
	// j
	// -------->
	// |
	// i |
	// |
	// v
	public int i, j;
	public int x0, y0, dx, dy;
	public double time;
	public boolean disappeared;
	public boolean evolved;
	// initial position
	public int i0, j0;
	public boolean newTile;
	public int evolved2; // Tile to which this one evolved

	/**
	 * Tile empty
	 */
	public Tile() {
		// Value 0 marks an empty cell; fields not set here keep Java defaults, so i0, j0 and
		// evolved2 are 0 and the flags false.
		this.value = 0;
		this.i = 0;
		this.j = 0;
		this.x0 = 0;
		this.y0 = 0;
		this.newTile = false;
	}

	/** 
	 * Constructor for the new tile on the game field
	 * @param posi - y coordinate
	 * @param posj - x coordinate
	 */
	public Tile(int posi, int posj) {
		// A newly placed tile always starts at value 1 with newTile set, and its initial position
		// equals its current one.
		this.value = 1;
		this.i = posi;
		this.j = posj;
		this.i0 = this.i;
		this.j0 = this.j;
		this.evolved = false;
		this.disappeared = false;
		this.newTile = true;
		this.evolved2 = 0;
	}

	/** 
	 * Constructor for the tile on the game field
	 * @param posi - y coordinate
	 * @param posj - x coordinate
	 * @param v - value 
	 */
	public Tile(int posi, int posj, int v) {
		this.value = v;
		this.i = posi;
		this.j = posj;
		this.i0 = this.i;
		this.j0 = this.j;
		this.evolved = false;
		this.disappeared = false;
		this.newTile = false;
		this.evolved2 = 0;
	}

	public void evolve() {
		this.evolved = true;
	}

	/** The Tile is just evolved to the tile with this shift (evolved2)
	 * @param evolved2 how the new formed Tile is relative to this one 
	 */
	public void evolveTo( int evolved2 ) {
		// Unlike evolve(), this sets disappeared and leaves evolved as it was.
		this.evolved2 = evolved2;
		this.disappeared = true;
	}
}
