/**
 * Special effect that slides a tile along the grid, one step at a time.
 */
public final class TileButton extends UpdatableNode
{
	private GameMap grid;
	
	/** Index of the current tile. */
	private int row, col;
	
	/** Step to the next tile. */
	private int dRow, dCol;
	
	/** The texture to restore on the tiles left behind. */
	private TextureMipmap mipmap;
	
	/** The tile being animated. */
	private SceneNode tile;
	
	/** The number of steps already taken. */
	private int step;

	public TileButton(GameMap grid, int row, int col, int dRow, int dCol)
	{
		this.grid = grid;
		
		this.row = row;
		this.col = col;
		
		this.dRow = dRow;
		this.dCol = dCol;
		
		this.tile = grid.tiles[row][col];
		tile.scale = 1;
		
		// The tile one step behind the start must exist; its texture is restored onto each tile
		// left behind.
		this.mipmap = grid.tiles[row - dRow][col - dCol].floorTexture;
		
		step = 0;
		
		Sound.play("button.au");
	}
	
	/**
	 * Indicates whether this effect has finished.
	 * 
	 * @return <code>true</code> if finished, 
	 * <code>false</code> if still in progress.
	 */
	public boolean isFinished()
	{
		return (step > 1);
	}

	public void update(int dt)
	{
		int scale;
		// Scale grows by 0x10000 every 1500 ms. Time beyond the frame that completes the growth is
		// dropped.
		if ((scale = tile.scale + (0x00010000 * dt / 1500)) < 0x00010000)
		{
			tile.scale = scale; // Grow / shrink the current tile.
			return;
		}
		
		// Save the current texture.
		TextureMipmap saved = tile.texture;
		
		// Restore the previous tile.
		tile.kind = 0;
		tile.texture = this.mipmap;
		tile.scale = 0;

		// Shift to the next tile.
		row += dRow;
		col += dCol;
		tile = grid.tiles[row][col];

		// Copy the previous texture.
		tile.texture = saved;
		
		step++;
		
		// The first move restarts growth as kind 4. The second settles as kind 1 and ends the
		// effect at step 2.
		if (step == 1)
		{
			tile.kind = 4;
			tile.scale = 1;
		}
		else
		{
			tile.kind = 1;
			tile.scale = 0;
		}
	}
}
