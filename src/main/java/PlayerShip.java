import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

/**
* Represents the player-controlled ship.
* <p/>
* Controls are:
* <ul>
* <li>Move forward: Up / W</li>
* <li>Move backward: Down / S</li>
* <li>Turn left: Left / A</li>
* <li>Turn right: Right / D</li>
* <li>Fire weapon: Space / Z / Click mouse</li>
* <li>Strafe left: Left + C / Q</li>
* <li>Strafe right: Right + C / E</li>
* </ul>
* 
* <p/><b>Implementation note:</b> The movement logic includes 'coasting' 
* and speed limits.
*/
public final class PlayerShip extends Actor
{
	/** Cooldown added after a chomp, in milliseconds. */
	private static final int SPEED_SCALE = FixedMath.divideFixed(98304, 327680) * 1000 >> 16;
	
	/**
	 * Units per second, positive forward; accelerate() caps it at 327680 forward and -245760
	 * backward.
	 */
	private float forwardSpeed = 0;
	
	/**
	 * Units per second, positive to the left; capped at ±245760.
	 */
	private float strafeSpeed = 0;
	
	/** Current turn speed, in angle units per second. */
	public float turnSpeed = 0;
	
	private PulseCounter forwardKey;
	private PulseCounter backwardKey;
	private PulseCounter turnLeftKey;
	private PulseCounter turnRightKey;
	private PulseCounter strafeLeftKey;
	private PulseCounter strafeRightKey;
	private PulseCounter strafeKey;
	
	private PulseCounter fireKey;
	private PulseCounter altFireKey;
	
	private Object itemSound;
	public Object fireSound;
	private Object chompSound;
	private Object winnerSound;
	
	/** Items collected by this ship. */
	private Vector projectiles = new Vector();

	/** How much ammunition remains. */
	public Meter ammo;
	
	public Meter shield;
	
	public GrappleWeapon weapon;
	
	private GrappleWeapon savedWeapon;

	private int reloadCount;
	
	private int reloadTimer;
	
	private int cooldown;
	
	private InputManager input;

	public GameScreen screen;

	private int checkpointLevel;

	private int checkpointX;

	private int checkpointY;

	private int checkpointAngle;

	public boolean checkpoint;
	
	/** Creates the player ship at the given position. */
	public PlayerShip(int cx, int cy)
	{
		super(0, cx, cy);
		friction = 16 << 10;
		
		try
		{
			itemSound = Sound.load("item.au");
			fireSound = Sound.load("fire.au");
			chompSound = Sound.load("chomp.au");
			winnerSound = Sound.load("winner.au");
		}
		catch (IOException ex)
		{}
		
		shield = new Meter(0, 5, 5);
		ammo = new Meter(0, Integer.MAX_VALUE - 1, 0);
	}
	
	public void saveCheckpoint(int level)
	{
		// Level 255 clears any checkpoint. Otherwise a checkpoint is only replaced by a strictly
		// higher level, so revisiting an earlier one keeps the later one.
		if (level == 255)
		{
			checkpoint = false;
			return;
		}
		else
		if (checkpoint && checkpointLevel >= level)
			return;
		
		checkpoint = true;
		checkpointLevel = level;
		// Clears the low 16 bits and adds 32768 (half of 65536), so the saved point is the centre
		// of the cell. Example: x = 0x5A123 gives 0x58000.
		checkpointX = (32 << 10) + (x & ~0xffff);
		checkpointY = (32 << 10) + (y & ~0xffff);
		// facing is the heading angle used by applyMovement(), in the range 0..8191.
		checkpointAngle = facing;
	}

	/** Restores energy and weapons. */
	public void respawn(boolean fromCheckpoint)
	{
		imageOffset = 0;
		shield.setToMax();
		
		if (fromCheckpoint)
		{
			ammo.setToMin();
			// i-- after each removal keeps the loop from skipping the element that shifts into
			// slot i.
			for (int i = 0; i < projectiles.size(); i++)
			{
				Actor a = (Actor)projectiles.elementAt(i);
				
				// Remove collected critters.
				if (a.kind == 3 && a.slot >= 240)
				{
					projectiles.removeElementAt(i);
					i--;
				}
				else
				// For bonus nodes, reset the events.
				if (a.kind == 1)
					screen.onSpriteEvent(a);
			}
		
			if (checkpoint)
			{
				x = checkpointX;
				y = checkpointY;
				facing = checkpointAngle;
			}
			else
			{
				// On full restart: Remove the special weapon and use the regular one.
				for (int i = 0; i < projectiles.size(); i++)
				{
					// On a full restart every kind-3 entry is dropped. If one matches the weapon
					// in hand, the weapon saved at pickup comes back.
					Actor a = (Actor)projectiles.elementAt(i);
					
					if (a.kind != 3)
						continue;

					if (weapon != null && a.slot == weapon.type)
					{
						weapon = savedWeapon;
						screen.layoutPanels();
					}
					
					projectiles.removeElementAt(i);
					i--;
				}
			}
		}
		else
		{
			checkpoint = false;
			ammo.setToMin();
			projectiles.removeAllElements();
		}
		
		// Runs on every respawn path, so the weapon is always refilled.
		if (weapon != null)
			weapon.charge.setToMax();
	}
	
	public void resetMotion()
	{
		forwardSpeed = 0;
		strafeSpeed = 0;
		turnSpeed = 0;
	}
	
	public void bindControls(InputManager input)
	{
		this.input = input;
		forwardKey = input.mapKeyPair("Move forward", KeyEvent.VK_UP, KeyEvent.VK_W, false);
		backwardKey = input.mapKeyPair("Move backward", KeyEvent.VK_DOWN, KeyEvent.VK_S, false);
		turnLeftKey = input.mapKeyPair("Turn left", KeyEvent.VK_LEFT, KeyEvent.VK_A, false);
		turnRightKey = input.mapKeyPair("Turn right", KeyEvent.VK_RIGHT, KeyEvent.VK_D, false);
		
		strafeLeftKey = input.mapKey("Strafe left", KeyEvent.VK_Q, false);
		strafeRightKey = input.mapKey("Strafe right",  KeyEvent.VK_E, false);
		strafeKey = input.mapKey("Strafe", KeyEvent.VK_C, false);
		
		fireKey = input.mapMouse("Fire", 8, false);
		altFireKey = input.mapKeyPair("Fire", KeyEvent.VK_SPACE, KeyEvent.VK_Z, false);
		
		resetMotion();
	}
	
	/**
	 * True when the shield meter is at its minimum. While true, update() skips cooldown and
	 * refill, and applyMovement() ignores all input.
	 */
	public boolean hasShield()
	{
		return shield.isAtMin();
	}
	
	/** Returns how much ammunition remains, in rounds. */
	public int getAmmo()
	{
		return ammo.value;
	}
	
	/** Indicates whether the ship is currently moving forward or backward. */
	public boolean isMoving()
	{
		return (forwardSpeed != 0);
	}
	
	/** Returns the forward speed relative to the maximum forward speed. */
	public float getSpeed()
	{
		// Ranges from 0 to 1 going forward, and only reaches 0.75 going backward (245760 /
		// 327680).
		return Math.abs(forwardSpeed) / 327680f;
	}
	
	private boolean hasProjectile(int type, int slot)
	{
		for (int i = 0; i < projectiles.size(); i++)
		{
			Actor a = (Actor)projectiles.elementAt(i);
			if (a.kind == type && a.slot == slot)
				return true;
		}
		
		return false;
	}
	
	private void removeProjectile(int type, int slot)
	{
		for (int i = 0; i < projectiles.size(); i++)
		{
			Actor a = (Actor)projectiles.elementAt(i);
			if (a.kind == type && a.slot == slot)
			{
				screen.clearEvent(a);
				projectiles.removeElementAt(i);
				i--;
			}
		}
	}
	
	/** Indicates whether the player has collected a certain bonus item. */
	public boolean hasBonus(int type)
	{
		return hasProjectile(1, type);
	}
	
	/** Indicates whether the player has a special weapon of a certain type. */
	public boolean hasHazard(int type)
	{
		return hasProjectile(3, type);
	}
		
	public void chomp()
	{
		Sound.play(chompSound);
		
		if (!hasShield())
		{
			shield.decrement();
			screen.startFlash();
		}
	}
	
	public void chompCooldown(boolean insta)
	{
		// A second chomp is ignored until update() counts the cooldown back down to zero.
		if (cooldown > 0)
			return;

		cooldown += SPEED_SCALE;

		if (!hasShield())
		{
			if (insta)
				shield.setToMin();
			else
				shield.decrement();
			
			Sound.play(chompSound);
			
			screen.startFlash();
		}
	}
	
	/** Attempts to fire a projectile. */
	private void fireWeapon()
	{
		if (weapon == null || !weapon.isReady())
			return;
		
		if (weapon.charge.isAtMin())
		{
			// Fancy animation to show we're out of ammunition.
			
			// Shake sideways a few times.
			int extentX = screen.scaleToView(45.0F);
			// The shake's Slider durations add up to 640 ms, which matches the cooldown set below.
			int x2 = weapon.x;
			int x1 = x2 - extentX / 2;
			int x0 = x2 - extentX;
			int x3 = x2 + extentX / 2;
			int x4 = x2 + extentX;
			int y = weapon.y;
			
			weapon.setTween(new AnimationSequence(new Tween[] {
					new Slider(x2, y, x3, y, 40),
					new Slider(x3, y, x1, y, 80),
					new Slider(x1, y, x2, y, 40),
					
					new Slider(x2, y, x4, y, 40),
					new Slider(x4, y, x0, y, 80),
					new Slider(x0, y, x4, y, 80),
					new Slider(x4, y, x0, y, 80),
					new Slider(x0, y, x2, y, 40),
					
					new Slider(x2, y, x3, y, 40),
					new Slider(x3, y, x1, y, 80),
					new Slider(x1, y, x2, y, 40),
					}));
			
			weapon.cooldownTimer = 640;
			return;
		}
		
		// Launch projectile.
		int angle = screen.getRayAngle(weapon.x);
		next = weapon.launch(x, y, angle);
		
		screen.updateTrack();
		Sound.play(fireSound);
	}
	
	public void update(int dt)
	{
		super.update(dt);
		
		if (weapon != null)
			weapon.update(dt);
		
		if (hasShield())
		{
			// Sinks the image by 20000 per second until it reaches -16384. The dt > 0 guard keeps
			// it from moving on zero or negative steps.
			if (imageOffset > -16384 && dt > 0)
				imageOffset = Math.max(-16384, imageOffset - 20000 * dt / 1000);
		}
		else
		{
			// Reduce cooldown timer.
			if (cooldown > 0)
				cooldown -= dt;
			else
				cooldown = 0;
			
			if (reloadCount > 0)
			{
				reloadTimer -= dt;
				if (reloadTimer <= 0)
				{
					shield.increment();
					reloadCount--;
					// Adding 250 instead of assigning it keeps any overshoot. A pickup sets the
					// timer to 0, so the first point arrives on the next update, then one every
					// 250 ms, for five points in all.
					reloadTimer += 250;
				}
			}
		}
		
		applyMovement(dt);
	}

	private void applyMovement(int dt)
	{
		// Find out what's changing about the ship.
		
		boolean changeForward = false;
		boolean changeStrafe = false;
		boolean changeTurn = false;
		
		if (!hasShield())
		{
			// Mouse presses outside the 550x370 area do not fire.
			if (fireKey.isTriggered() && input.getPressX() <= 550 && input.getPressY() <= 370)
				fireWeapon();
		
			if (altFireKey.isTriggered())
				fireWeapon();
		
			if (forwardKey.isTriggered())
			{
				changeForward = true;
				// Pushing against the current direction changes speed at twice the normal rate.
				// Going forward, that is 1310720 instead of 655360 units/s².
				if (forwardSpeed < 0)
					forwardSpeed += 1310720 * dt / 1000f;
				else
					forwardSpeed += 655360 * dt / 1000f;
				
				if (forwardSpeed > 327680f)
					forwardSpeed = 327680f;
			}
			
			if (backwardKey.isTriggered())
			{
				changeForward = true;
				if (forwardSpeed > 0)
					forwardSpeed -= 1310720 * dt / 1000f;
				else
					forwardSpeed -= 655360 * dt / 1000f;
				
				if (forwardSpeed < -245760f)
					forwardSpeed = -245760f;
			}

			if (strafeLeftKey.isTriggered() || (turnLeftKey.isTriggered() && strafeKey.isTriggered()))
			{
				changeStrafe = true;
				if (strafeSpeed < 0)
					strafeSpeed += 983040 * dt / 1000f;
				else
					strafeSpeed += 491520 * dt / 1000f;
				
				if (strafeSpeed > 245760f)
					strafeSpeed = 245760f;
			}
			
			if (turnLeftKey.isTriggered() && !strafeKey.isTriggered())
			{
				changeTurn = true;
				if (turnSpeed < 0)
					turnSpeed += 24576 * dt / 1000f;
				else
					turnSpeed += 12288 * dt / 1000f;
				
				if (turnSpeed > 4096f)
					turnSpeed = 4096f;
			}

			if (strafeRightKey.isTriggered() || (turnRightKey.isTriggered() && strafeKey.isTriggered()))
			{
				changeStrafe = true;
				if (strafeSpeed > 0)
					strafeSpeed -= 983040 * dt / 1000f;
				else
					strafeSpeed -= 491520 * dt / 1000f;
				
				if (strafeSpeed < -245760f)
					strafeSpeed = -245760f;
			}
			
			if (turnRightKey.isTriggered() && !strafeKey.isTriggered())
			{
				changeTurn = true;
				if (turnSpeed > 0)
					turnSpeed -= 24576 * dt / 1000f;
				else
					turnSpeed -= 12288 * dt / 1000f;
				
				if (turnSpeed < -4096f)
					turnSpeed = -4096f;
			}
		}

		// Coasting slows at the braking rate and is clamped at zero, so speed never flips sign
		// without input.
		if (!changeForward)
		{
			if (forwardSpeed > 0)
			{
				forwardSpeed -= 1310720 * dt / 1000f;
				if (forwardSpeed < 0)
					forwardSpeed = 0;
			}
			else
			if (forwardSpeed < 0)
			{
				forwardSpeed += 1310720 * dt / 1000f;
				if (forwardSpeed > 0)
					forwardSpeed = 0;
			}
		}
		
		if (!changeStrafe)
		{
			if (strafeSpeed > 0)
			{
				strafeSpeed -= 983040 * dt / 1000f;
				if (strafeSpeed < 0)
					strafeSpeed = 0;
			}
			else
			if (strafeSpeed < 0)
			{
				strafeSpeed += 983040 * dt / 1000f;
				if (strafeSpeed > 0)
					strafeSpeed = 0;
			}
		}
		
		if (!changeTurn)
		{
			if (turnSpeed > 0)
			{
				turnSpeed -= 24576f * dt / 1000f;
				if (turnSpeed < 0)
					turnSpeed = 0;
			}
			else
			if (turnSpeed < 0)
			{
				turnSpeed += 24576f * dt / 1000f;
				if (turnSpeed > 0)
					turnSpeed = 0;
			}
		}
		
		// Turn the ship.
		if (turnSpeed != 0)
		{
			int amount = Math.round(turnSpeed * dt / 1000f);
			// 8192 angle units make a full turn. At the 4096 cap the ship turns half a circle per
			// second.
			facing = (facing + amount) & 0x1fff;
		}

		int forward;
		// Each frame's step is held within ±65535, so one frame never moves 65536 or more.
		if ((forward = Math.round(forwardSpeed * dt / 1000f)) >= 65536)
			forward = 65535;
		else
		if (forward <= -65536)
			forward = -65535;
		
		// The sine is negated, so Y changes in the opposite sense to the sine.
		int forwardX = FixedMath.multiplyFixed(GameScreen.cosTable[facing], forward);
		int forwardY = FixedMath.multiplyFixed(-GameScreen.sinTable[facing], forward);
		
		// Strafing moves at a right angle to the heading.
		int strafeAngle = (facing + 2048) & 0x1fff;
		// facing + 2048 is a quarter turn from the heading.
		int strafe;
		if ((strafe = Math.round(strafeSpeed * dt / 1000f)) >= 65536)
			strafe = 65535;
		else
		if (strafe <= -65536)
			strafe = -65535;
		
		int strafeX = FixedMath.multiplyFixed(GameScreen.cosTable[strafeAngle], strafe);
		int strafeY = FixedMath.multiplyFixed(-GameScreen.sinTable[strafeAngle], strafe);

		x += forwardX + strafeX;
		y += forwardY + strafeY;
	}
	
	/**
	 * Always returns true. Pickups are handled here as side effects.
	 */
	public boolean canCollideWith(Actor a)
	{
		if (a instanceof Critter)
		{
			Critter c = (Critter)a;
			// animationState == 2 marks a critter already captured by a shot. Critters in slot 240 and
			// above are kept as kind 3; the others add ammo.
			if (c.animationState == 2)
			{
				// Collide with this critter.
				if (c.slot >= 240)
				{
					c.kind = 3;
					projectiles.addElement(c); // Store as projectile.
					Sound.play(winnerSound);
				}
				else
				{
					ammo.increment();
					Sound.play(itemSound);
				}
				
				c.die();
				if (weapon != null)
					weapon.charge.increment();
				screen.onSpriteEvent(c);
			}
			else if (c.slot == 243 && hasProjectile(1,2))
			{
				// Slot 243 uses up bonus 2 to start a scene. Every match of bonus 2 is removed.
				Cue.queueBernieScene(screen.world, c);
				removeProjectile(1, 2);
			}
		}
		else
		if (a instanceof GrappleShot)
		{
			GrappleShot s = (GrappleShot)a;
			// A finished shot touching the ship returns its charge.
			if (!s.isFinished())
				return true; // Active thread must hit an enemy to reclaim.
			
			Sound.play(itemSound);
			s.refund();
			screen.onSpriteEvent(s);
		}
		else
		if (a.kind == 3)
		{
			// Collect a special weapon.
			projectiles.addElement(a);
			Sound.play(itemSound);
			
			savedWeapon = weapon;
			weapon = new GrappleWeapon(screen, a.slot);
			
			screen.onSpriteEvent(a);
			screen.layoutPanels();
			a.die();
		}
		else
		if (a.kind == 1)
		{
			// Collect an artifact.
			projectiles.addElement(a);
			Sound.play(itemSound);
			screen.onSpriteEvent(a);
			a.die();
		}
		else
		if (a.kind == 2)
		{
			// Recover 5 points of energy.
			if (!shield.isAtMax())
			{
				reloadCount = 5;
				reloadTimer = 0;
			}
			
			Sound.play(itemSound);
			screen.onSpriteEvent(a);
			a.die();
		}
		
		return true;
	}
}
