/** Ray-fired weapons that can snag objects such as pickups and enemies. */
public final class GrappleWeapon extends ImageSprite 
{
	/** The weapon type. */
	public final int type;
	
	/** How fast a shot travels. */
	public final int range;
	
	/** Milliseconds until the weapon is ready to fire again. */
	public final int cooldownMs;
	
	/** Accuracy; lower values spread the shots more widely. */
	public final float decay;

	/** The amount of ammunition. */
	public Meter charge;	
	
	/** Indicates whether this weapon attracts objects. */
	private final boolean pullsTarget;
	
	private GameScreen owner;
	
	/** The number of milliseconds left on the cooldown timer. */
	public int cooldownTimer = 0;
	
	public GrappleWeapon(GameScreen owner, int type)
	{
		this.owner = owner;
		this.type = type;
		
		switch (type)
		{
			case 1:
				// range is a speed in units per second. 1048576 is 16 × 65536.
				range = 1048576;
				cooldownMs = 1000 / 3;
				decay = 0.995f;
				charge = new Meter(0, 20, 20);
				pullsTarget = false;
				break;
		
			case 2: // Grapple Gun
				range = 524288;
				cooldownMs = 1000 / 3;
				decay = 0.996f;
				charge = new Meter(0, 20, 20);
				pullsTarget = true;
				break;
			
			default:
				range = 524288;
				cooldownMs = 500;
				decay = 0.993f;
				charge = new Meter(0, 10, 10);
				pullsTarget = false;
				break;
		}
		
		loadSprite();
	}
	
	public Tween getTween()
	{
		return tween;
	}
	
	/**
	* Load the view sprite according to the weapon type.
	*/
	public void loadSprite()
	{
		switch (type)
		{
			case 1:
				image = AssetCache.loadImage("netgun");
				break;
		
			case 2: // Grapple Gun
				image = AssetCache.loadImage("grapplegun");
				break;
			
			default:
				image = AssetCache.loadImage("netgun");
				break;
		}
	}
	
	public void update(int dt)
	{
		super.update(dt);
		
		// Handle the cooldown timer.
		if (cooldownTimer > 0)
			cooldownTimer -= dt;
		else
			cooldownTimer = 0;
	}
	
	/** Indicates whether the weapon can fire or still on cooldown. */
	public boolean isReady()
	{
		return (cooldownTimer <= 0);
	}
	
	/** Fires a regular net shot. */
	public Actor launch(final int x, final int y, final int angle)
	{
		return launchShot(x, y, angle, false);
	}
	/** Creates a shot that flies in the direction of a given angle. */
	public Actor launchShot(final int fromX, final int fromY, final int angle, final boolean exactAim)
	{
		// Adding rather than assigning absorbs any negative leftover from update(). If the total
		// is still not positive, a full cooldown starts.
		cooldownTimer += cooldownMs;
		if (cooldownTimer <= 0)
			cooldownTimer = cooldownMs;
		
		charge.decrement();
		
		return new GrappleShot(-1, 0, 0)
		{
			/** TRUE while the shot is in flight. */
			private boolean active;
			
			/** Total time elapsed. */
			private int elapsed;
			
			private int velX, velY;
			
			/** Original position. */
			private int originX, originY;
			
			{
				setImage(AssetCache.loadImage("net"));

				// The start point is one table step along the unjittered angle. Only the flight
				// direction is jittered.
				int dx = GameScreen.cosTable[angle];
				int dy = -GameScreen.sinTable[angle];
				
				originX = fromX + dx;
				originY = fromY + dy;
				
				// Fire with some randomness unless aiming exactly.
				int aim = jitterAngle(angle, exactAim);
				
				dx = GameScreen.cosTable[aim];
				dy = -GameScreen.sinTable[aim];
				
				velX = FixedMath.multiplyFixed(GrappleWeapon.this.range, dx);
				velY = FixedMath.multiplyFixed(GrappleWeapon.this.range, dy);
				
				this.x = originX;
				this.y = originY;
				
				friction = 0x2000;
				
				facing = aim;
				
				state = 1;
				active = true;
			}
			
			public void update(int dt)
			{
				super.update(dt);
				elapsed += dt;

				if (active)
				{
					// The long math prevents overflow. At 1048576 units/s, velX × elapsed passes
					// 2^31 after about 2 s.
					x = originX + (int)((long)velX * elapsed / 1000L);
					y = originY + (int)((long)velY * elapsed / 1000L);
				}
				else
				{
					// playRetract() sets elapsed to -500, so the net starts sinking 500 ms after
					// retraction. It stops at -42.
					if (imageOffset > -42 && elapsed > 0)
						imageOffset = Math.max(-42, (image.offsetY - image.height) - 200 * elapsed / 1000);
				}
			}
			
			public boolean canCollideWith(Actor a)
			{
				// Always returns false, so the shot never takes part in collisions itself. Hits
				// are handled here instead.
				if (!active || removed)
					return false;
				
				if (a instanceof Critter)
				{
					Critter c = (Critter)a;
					// Slot 244 critters are passed through. Immobile critters make the net retract
					// without capturing.
					if (c.slot == 244)
						return false;
					
					if (c.animationState != 2)
					{
						if (c.mobile)
						{
							// Capture this critter.
							GrappleWeapon.this.owner.onSpriteHit(c);
							// For the Grapple Gun (pullsTarget), the captured critter moves on its
							// own.
							c.autonomous = pullsTarget;
							c.setState(2);
							die();
						}
						else
							playRetract();
					}
				}
				
				return false;
			}
			
			public boolean isFinished()
			{
				return !active;
			}
			
			/** Refunds the ammo. */
			public void refund()
			{
				GrappleWeapon.this.charge.increment();
				die();
			}
			
			public void onTick(int edge)
			{
				playRetract();
			}
			
			/** Prepares to roll up the net. */
			private void playRetract()
			{
				AnimatedSprite seq = (AnimatedSprite)image;
				
				int i = seq.getFrameIndex();
				if (i <= 1)
				{
					seq.stop();
					seq.setFrame(1);
				}
				else
				{
					// The array holds i entries: frames i down to 1, 40 ms each (25 fps).
					int[] frames = new int[i - 1 + 1];
					int[] times = new int[i - 1 + 1];
					int off = 0;
					
					int ticks = 1000 / 25;
					
					// Build a reversed animation sequence to show retraction.
					for (int j = i; j >= 1; j--)
					{
						frames[off] = j;
						times[off] = ticks;
						off++;
					}
					
					seq.setSequence(frames, times, false);
					seq.play();
				}
				
				active = false;
				
				elapsed = -500;
			}
		};
	}
	
	private int jitterAngle(int baseAngle, boolean exactAim)
	{
		if (!exactAim)
		{
			// Lower decay means a wider random spread.
			int maxR = Math.round(8192f * (1 - decay));
			// The spread is round(8192 × (1 − decay)). That gives ±41 for 0.995, ±33 for 0.996 and
			// ±57 for 0.993.
			baseAngle += FixedMath.randomInt(-maxR, maxR);
		}
		
		// Every shot, exact or not, is offset by 113 and wrapped to 0..8191.
		return (baseAngle + 113) & 0x1fff;
	}
}
