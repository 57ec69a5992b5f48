/*
 * Loads a numbered level from a binary map resource into a grid of SceneNode tiles plus a list of
 * Actor objects, and runs the per-frame simulation on that grid. readMap resets shared state,
 * loads the variant textures and sounds, reads the header, tiles and objects, and derives floor
 * textures in a second pass. After loading, update moves the player and objects through
 * PhysicsEngine and runs effects, which may add new actors. activateTile, useSwitch and
 * addDoorSlider turn player interaction into state changes, cue messages and effects such as Lever
 * and TileButton. Door-open rules are kept in parallel by isOpenTile and getDoorTexture, and
 * switch states by useSwitch and getSwitchTexture.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameMap
{
    /**
     * Indexed [x][y] in whole tiles; a 16.16 fixed-point coordinate becomes a tile index with >>
     * 16.
     */
    public SceneNode[][] tiles;

    public int width;

    public int height;

    /**
     * Counts tiles of kind 4 read by readMap; reset to zero by resetLevel.
     */
    public int specialTileCount = 0;

    /**
     * Counts Critter objects whose parameter byte is below 240; parameters 240 and up are created
     * but not counted.
     */
    public int enemyCount = 0;

    public PlayerShip player;

    public Vector objects;

    public Vector effects;

    public TextureMipmap doorSideTexture;

    public TextureMipmap doorFloorTexture;

    public TextureMipmap doorTexture;

    public TextureMipmap doorClosedTexture;

    public TextureMipmap doorOpenTexture;

    public TextureMipmap switchOffTexture;

    public TextureMipmap switchOnTexture;

    public TextureMipmap solidTexture;

    public PhysicsEngine objectUpdater;

    /**
     * Set by setState and cleared by resetLevel, so callers can tell that state has been written
     * since the last load.
     */
    public boolean changed;

    /**
     * Written only through setState, from the layer byte of a kind 7 tile; isFinished reports true
     * at 255.
     */
    public int state;

    /**
     * Holds the Cue.buildScene result until takePending hands it over; null means nothing is
     * waiting.
     */
    public Vector pendingMessages;

    private int mapNumber;

    /**
     * Layer numbers of kind 12 tiles that have already fired, so each cue layer fires once per
     * load.
     */
    private Vector triggeredTiles = new Vector();

    public GameMap()
    {
        this.player = new PlayerShip(0, 0);
        this.objects = new Vector();
        this.effects = new Vector();
        this.objectUpdater = new PhysicsEngine(this);
        // Starts at Integer.MIN_VALUE, so getVariant returns 0 before any map has been loaded.
        this.mapNumber = -2147483648;
    }

    /**
     * True once the state has reached 255.
     */
    public final boolean isFinished()
    {
        if (this.state == 255)
        {
            return true;
        }

        return false;
    }

    // Maps up to 3 use variant 0 assets, later ones variant 1
    public final int getVariant()
    {
        // For example, map 3 gives variant 0 and loads names such as "texture-door0.img", while
        // map 4 gives variant 1.
        if (this.mapNumber <= 3)
        {
            return 0;
        }

        return 1;
    }

    private void loadTextures() throws IOException
    {
        this.doorSideTexture = new TextureMipmap(Bitmap.load("texture-door-side" + this.getVariant() + ".img"));
        this.doorFloorTexture = new TextureMipmap(Bitmap.load("texture-door-floor" + this.getVariant() + ".img"));
        this.doorTexture = new TextureMipmap(Bitmap.load("texture-door" + this.getVariant() + ".img"));
        this.doorClosedTexture = new TextureMipmap(Bitmap.load("texture-door-off" + this.getVariant() + ".img"));
        this.doorOpenTexture = new TextureMipmap(Bitmap.load("texture-door-on" + this.getVariant() + ".img"));
        this.switchOffTexture = new TextureMipmap(Bitmap.load("texture-switch-off" + this.getVariant() + ".img"));
        this.switchOnTexture = new TextureMipmap(Bitmap.load("texture-switch-on" + this.getVariant() + ".img"));
        // The texture for kind 13 tiles is built from LavaBackground instead of being read from a
        // file.
        this.solidTexture = new TextureMipmap(new LavaBackground(7));
        // Lever.sounds is static, so every Lever shares the door sound set loaded for the current
        // variant.
        Lever.sounds = loadSounds("door" + this.getVariant() + ".au");
    }

    private void resetLevel(boolean fromSave)
    {
        // SceneNode.unit and SceneNode.active are static; 65536 is the value that useSwitch and
        // getSwitchTexture treat as an unused layer 0 switch.
        SceneNode.unit = 65536;
        // When reloading from a save, active keeps its current value instead of being switched
        // back on.
        if (!fromSave)
        {
            SceneNode.active = true;
        }

        this.changed = false;
        this.specialTileCount = 0;
        this.enemyCount = 0;
        this.objects = new Vector();
        this.effects = new Vector();
        this.pendingMessages = null;
        this.triggeredTiles = new Vector();
        this.player.respawn(fromSave);
    }

    // Picks one of four levels by distance, one lower when the source is off to the side or behind
    public final void playSound(Object[] sounds, int relX, int relY)
    {
        if (sounds == null)
        {
            return;
        }

        long dx = relX - this.player.x;
        long dy = relY - this.player.y;
        // Both deltas are 16.16, so the sum of squares shifted right by 16 is the squared distance
        // in tiles times 65536. The thresholds are 3, 7, 10 and 12 tiles squared (9, 49, 100 and
        // 144 times 65536); beyond 12 tiles nothing is played.
        long distSq = dx * dx + dy * dy >> 16;
        int level;

        if (distSq <= 589824L)
        {
            level = 3;
        }
        else if (distSq <= 3211264L)
        {
            level = 2;
        }
        else if (distSq <= 6553600L)
        {
            level = 1;
        }
        else if (distSq <= 9437184L)
        {
            level = 0;
        }
        else
        {
            return;
        }

        // The drop is skipped within one tile (distSq 65536) and at level 0, so the index never
        // goes below 0.
        if (level > 0 && distSq > 65536L)
        {
            long bearing = FixedMath.atan2(-(relY - this.player.y), relX - this.player.x);
            // Adding FIXED_TWO_PI makes the bearing non-negative, and scaling by 8192 over
            // FIXED_TWO_PI puts it on the same 0 to 8191 circle as facing.
            int soundAngle = (int) (((bearing + FixedMath.FIXED_TWO_PI) << 13) / FixedMath.FIXED_TWO_PI & 0x1FFFL);
            int diff = Math.abs(soundAngle - (this.player.facing & 0x1FFF));

            // Takes the shorter way round the circle; for example 8000 against 100 gives 7900,
            // which becomes 292.
            if (diff > 4096)
            {
                diff = 8192 - diff;
            }

            // 2048 is a quarter of 8192, so a source at least 90 degrees away from facing is
            // played one level quieter.
            if (diff >= 2048)
            {
                level--;
            }
        }

        Sound.play(sounds[level]);
    }

    /**
     * Index 0 to 3 lines up with the levels in playSound. If any load fails, the whole set
     * is null, and playSound then stays silent.
     */
    public static Object[] loadSounds(String name)
    {
        try
        {
            Object[] sounds = new Object[4];
            sounds[0] = Sound.load(name, 3);
            sounds[1] = Sound.load(name, 5);
            sounds[2] = Sound.load(name, 7);
            sounds[3] = Sound.load(name, 8);
            return sounds;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private void setState(int newState)
    {
        this.changed = true;
        this.state = newState;
    }

    public final boolean hasPending()
    {
        if (this.pendingMessages != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Clears the field as it returns it, so each batch of messages is handed out once.
     */
    public final Vector takePending()
    {
        Vector messages = this.pendingMessages;
        this.pendingMessages = null;
        return messages;
    }

    /**
     * Two-pass line-of-sight: trace horizontally, then vertically.
     */
    public final boolean hasLineOfSight(int x1, int y1, int x2, int y2)
    {
        // Start and end in the same tile are always visible, with no need to trace.
        if (x1 >> 16 == x2 >> 16 && y1 >> 16 == y2 >> 16)
        {
            return true;
        }

        // The first pass checks each crossing of a vertical tile edge and the second pass each
        // crossing of a horizontal one; the line is clear only if neither pass meets a blocked
        // tile.
        if (traceLine(x1, y1, x2, y2, false) && traceLine(y1, x1, y2, x2, true))
        {
            return true;
        }

        return false;
    }

    private boolean traceLine(int x1, int y1, int x2, int y2, boolean swapped)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int tx2 = x2 >> 16;
        int ty2 = y2 >> 16;

        // A pass with no movement along its main axis crosses no edges of that kind, so it has
        // nothing to block.
        if (dx == 0)
        {
            return true;
        }

        // For leftward travel, (x1 & -65536) - 1 is the last unit of the previous tile; for
        // rightward travel, (x1 | 65535) + 1 is the first unit of the next tile. Either way the
        // first sample lies inside the first tile crossed into.
        int nextBoundary;
        if (dx < 0)
        {
            nextBoundary = (x1 & -65536) - 1;
        }
        else
        {
            nextBoundary = (x1 | 65535) + 1;
        }

        int stepX = FixedMath.sign(dx) << 16;
        // Each step advances one whole tile on the main axis and dy / |dx| on the other; for
        // example dx = 2 tiles and dy = 1 tile gives stepY = 32768.
        int stepY = FixedMath.divideFixed(dy, FixedMath.abs(dx));
        // Moves the minor coordinate by the slope times the distance to the first boundary, so the
        // sample stays on the line.
        int startY = y1 + FixedMath.multiplyFixed(FixedMath.abs(nextBoundary - x1), stepY);
        // In the swapped pass the coordinates arrived as (y, x); they are put back into (x, y)
        // order so that scanLine always indexes tiles[x][y].
        return swapped
               ? scanLine(startY, nextBoundary, stepY, stepX, ty2, tx2)
               : scanLine(nextBoundary, startY, stepX, stepY, tx2, ty2);
    }

    private boolean scanLine(int startX, int startY, int stepX, int stepY, int endX, int endY)
    {
        int curX = startX;
        int curY = startY;

        while (true)
        {
            int tileX = curX >> 16;
            int tileY = curY >> 16;

            // Leaving the map counts as reaching the end, so the line is treated as clear.
            if (tileX < 0 || tileX >= this.width || tileY < 0 || tileY >= this.height)
            {
                return true;
            }

            // The end is reached once the sample is at or beyond the target tile on both axes in
            // the direction of travel; an axis with a zero step always satisfies its half.
            if ((stepX <= 0 && tileX <= endX || stepX >= 0 && tileX >= endX)
                    && (stepY <= 0 && tileY <= endY || stepY >= 0 && tileY >= endY))
            {
                return true;
            }

            // The target tile is never tested, because the end check comes first.
            if (this.tiles[tileX][tileY].isBlocked())
            {
                return false;
            }

            curX += stepX;
            curY += stepY;
        }
    }

    public final void addObject(Actor actor)
    {
        SceneNode tile;
        // An actor outside the grid is still added to objects; it is only left unattached to any
        // tile.
        if ((tile = this.getTileAt(actor)) != null)
        {
            tile.attach(actor);
        }
        this.objects.addElement(actor);
    }

    /**
     * Returns the first match in list order, or null when no object has both the kind and the
     * slot.
     */
    public final Actor findObject(int kind, int slot)
    {
        int i = 0;

        while (i < this.objects.size())
        {
            Actor obj;
            if ((obj = (Actor) this.objects.elementAt(i)).kind == kind
                    && obj.slot == slot)
            {
                return obj;
            }

            i++;
        }

        return null;
    }

    public final SceneNode getTileAt(Actor actor)
    {
        return this.getTile(actor.x >> 16, actor.y >> 16);
    }

    public final SceneNode getTile(int tx, int ty)
    {
        if (tx >= 0 && ty >= 0 && tx < this.width && ty < this.height)
        {
            return this.tiles[tx][ty];
        }
        else
        {
            return null;
        }
    }

    /**
     * Coordinates outside the map count as blocked.
     */
    public final boolean isBlocked(int tx, int ty)
    {
        SceneNode tile;

        if ((tile = this.getTile(tx, ty)) == null)
        {
            return true;
        }

        return tile.isBlocked();
    }

    /**
     * Tiles off the map count as not blocking.
     */
    public final boolean isNextToDoorVertical(int tx, int ty)
    {
        SceneNode adj;

        if ((adj = this.getTile(tx, ty - 1)) != null && adj.isBlocking())
        {
            return true;
        }

        if ((adj = this.getTile(tx, ty + 1)) != null && adj.isBlocking())
        {
            return true;
        }

        return false;
    }

    public final boolean isNextToDoorHorizontal(int tx, int ty)
    {
        SceneNode adj;

        if ((adj = this.getTile(tx - 1, ty)) != null && adj.isBlocking())
        {
            return true;
        }

        if ((adj = this.getTile(tx + 1, ty)) != null && adj.isBlocking())
        {
            return true;
        }

        return false;
    }

    public final void reload(boolean fromSave)
    {
        this.loadMapFile(this.mapNumber, fromSave);
    }

    public final void loadMap(int number)
    {
        this.loadMapFile(number, false);
    }

    /**
     * mapNumber is stored before loading, so reload later asks for this number even if loading
     * fails.
     */
    private void loadMapFile(int number, boolean fromSave)
    {
        this.mapNumber = number;

        try
        {
            // IOExceptions are swallowed; a missing resource fails before resetLevel changes
            // anything, while a bad header fails after the reset and the texture loading.
            this.readMap(ResourceLoader.getResourceStream("/" + number + ".map"), fromSave);
        }
        catch (IOException e) {}
    }

    private void readMap(InputStream input, boolean fromSave) throws IOException
    {
        if (input == null)
        {
            throw new IOException();
        }
        else
        {
            // Textures must be loaded before the tile loop, which assigns solidTexture and reads
            // doorFloorTexture.
            this.resetLevel(fromSave);
            this.loadTextures();
            DataInputStream reader = new DataInputStream(input);
            short magic;

            // The stream is read big-endian by DataInputStream and must begin with the short 941.
            if ((magic = reader.readShort()) != 941)
            {
                throw new IOException("Not a Scared3D Map file");
            }
            else
            {
                // Two header bytes are read and discarded.
                reader.readUnsignedByte();
                reader.readUnsignedByte();

                int tx;
                int ty;

                // When restoring from a save with a checkpoint, the stored start position is read
                // past so that the player keeps the position set by respawn.
                if (fromSave && this.player.checkpoint)
                {
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                }
                else
                {
                    this.player.x = reader.readInt();
                    this.player.y = reader.readInt();
                    // The file gives degrees, converted to 8192 units per turn; for example 90
                    // becomes 90 * 8192 / 360 = 2048.
                    this.player.facing = (reader.readInt() * 8192 / 360);
                }

                this.width = reader.readShort();
                this.height = reader.readShort();
                this.tiles = new SceneNode[width][height];

                // Tiles are stored row by row, three bytes each: kind, layer and texture index.
                for (ty = 0; ty < this.height; ++ty)
                {
                    for (tx = 0; tx < this.width; ++tx)
                    {
                        int kind = reader.readUnsignedByte();
                        int layer = reader.readUnsignedByte();
                        int texIdx = reader.readUnsignedByte();
                        this.tiles[tx][ty] = new SceneNode(kind, null);
                        this.tiles[tx][ty].layer = layer;

                        // Tiles whose isBlocking() is true get no texture here; their look comes
                        // from getDoorTexture.
                        if (kind == 13)
                        {
                            this.tiles[tx][ty].texture = this.solidTexture;
                        }
                        else if (!this.tiles[tx][ty].isBlocking())
                        {
                            this.tiles[tx][ty].texture = AssetCache.getTexture(texIdx);
                        }

                        // Only kind 4 passes this test, so it counts kind 4 tiles.
                        if (kind != 5 && kind == 4)
                        {
                            ++this.specialTileCount;
                        }
                    }
                }

                // Runs after the whole grid exists, since floor textures borrow from neighbours.
                for (ty = 0; ty < this.height; ++ty)
                {
                    for (tx = 0; tx < this.width; ++tx)
                    {
                        SceneNode tile;
                        if ((tile = this.getTile(tx, ty)).isBlocking() && this.doorFloorTexture != null)
                        {
                            tile.floorTexture = this.doorFloorTexture;
                        }
                        else if (tile.isBlocked())
                        {
                            SceneNode neighLeft = this.getTile(tx - 1, ty);
                            SceneNode neighRight = this.getTile(tx + 1, ty);
                            SceneNode neighTop = this.getTile(tx, ty - 1);
                            SceneNode neighBot = this.getTile(tx, ty + 1);

                            // A blocked tile copies the texture of the first open neighbour,
                            // checked left, right, above, then below, and falls back to its own
                            // texture.
                            if (neighLeft != null && !neighLeft.isBlocked())
                            {
                                tile.floorTexture = neighLeft.texture;
                            }
                            else if (neighRight != null && !neighRight.isBlocked())
                            {
                                tile.floorTexture = neighRight.texture;
                            }
                            else if (neighTop != null && !neighTop.isBlocked())
                            {
                                tile.floorTexture = neighTop.texture;
                            }
                            else if (neighBot != null && !neighBot.isBlocked())
                            {
                                tile.floorTexture = neighBot.texture;
                            }
                            else
                            {
                                tile.floorTexture = tile.texture;
                            }
                        }
                        else
                        {
                            tile.floorTexture = tile.texture;
                        }
                    }
                }

                // Each object record is two 16.16 ints for x and y, then a kind byte and a
                // parameter byte.
                int objCount = reader.readShort();

                for (int objIdx = 0; objIdx < objCount; ++objIdx)
                {
                    int objX = reader.readInt();
                    int objY = reader.readInt();
                    int objKind = reader.readUnsignedByte();
                    int objParam = reader.readUnsignedByte();
                    tx = objX >> 16;
                    ty = objY >> 16;
                    Actor obj;

                    switch (objKind)
                    {
                        case 1:
                            obj = new Actor(objKind, objX, objY);
                            // A parameter of 2 selects the alternative image; the parameter is
                            // also stored as the slot that findObject searches by.
                            if (objParam == 2)
                            {
                                obj.setImage(AssetCache.loadImage("candy"));
                            }
                            else
                            {
                                obj.setImage(AssetCache.loadImage("key" + this.getVariant()));
                            }

                            obj.slot = objParam;
                            obj.state = 0;
                            break;
                        case 2:
                            obj = new Actor(objKind, objX, objY);
                            obj.setImage(AssetCache.loadImage("health"));
                            obj.slot = objParam;
                            obj.state = 0;
                            break;
                        case 3:
                            obj = new Actor(objKind, objX, objY);
                            if (objParam == 2)
                            {
                                obj.setImage(AssetCache.loadImage("grapplenet"));
                            }
                            else
                            {
                                obj.setImage(AssetCache.loadImage("net-thrower"));
                            }

                            obj.slot = objParam;
                            obj.state = 0;
                            break;
                        case 4:
                            Critter critter = new Critter(this, objParam, objX, objY);

                            // Critters with parameter 240 or more are created and attached but not
                            // counted in enemyCount.
                            if (objParam < 240)
                            {
                                ++this.enemyCount;
                            }

                            obj = critter;
                            break;
                        default:
                            obj = new Actor(objKind, objX, objY);
                    }

                    // Objects are attached to the tile holding their position and kept in objects
                    // for updates.
                    this.tiles[tx][ty].attach(obj);
                    this.objects.addElement(obj);
                }

                reader.close();
            }
        }
    }

    public final void update(int dt)
    {
        // The player moves before the tile check, so the check sees this frame's position.
        this.objectUpdater.moveObject(this.player, dt);
        SceneNode unit;
        if (SceneNode.active)
        {
            // This applies only while SceneNode.active is set and the player stands on a kind 13
            // tile.
            if ((unit = this.getTileAt(this.player)) != null && unit.kind == 13)
            {
                // Offsetting by player.friction gives the four corners of a square around the
                // player; chompCooldown(true) is called only when all four corners are kind 13.
                int xLeft = this.player.x - this.player.friction >> 16;
                int xRight = this.player.x + this.player.friction >> 16;
                int yTop = this.player.y - this.player.friction >> 16;
                int yBot = this.player.y + this.player.friction >> 16;

                if (this.getTile(xLeft, yTop).kind == 13 && this.getTile(xRight, yTop).kind == 13 && this.getTile(xRight, yBot).kind == 13 && this.getTile(xLeft, yBot).kind == 13)
                {
                    this.player.chompCooldown(true);
                }
                else
                {
                    this.player.chompCooldown(false);
                }
            }
        }

        int objIdx = 0;

        // After a removal the index steps back, so the element that moved into that slot is not
        // skipped.
        while (objIdx < this.objects.size())
        {
            Actor obj = (Actor) this.objects.elementAt(objIdx);
            this.objectUpdater.moveObject(obj, dt);

            if (obj.removed)
            {
                this.objects.removeElementAt(objIdx);
                --objIdx;
            }

            ++objIdx;
        }

        Vector added;
        // Actors returned by the effects update join the map through addObject, which attaches
        // them to their tiles.
        if ((added = UpdatableNode.updateAll(this.effects, dt)) != null)
        {
            for (int ai = 0; ai < added.size(); ++ai)
            {
                this.addObject((Actor) added.elementAt(ai));
            }
        }
    }

    /**
     * Advances the animation only; nothing is moved here.
     */
    public final void updateObjects(int dt)
    {
        int objIdx = 0;

        while (objIdx < this.objects.size())
        {
            Actor obj = (Actor) this.objects.elementAt(objIdx);
            obj.advanceImage(dt);
            ++objIdx;
        }
    }

    public final void activateTile(int tx, int ty)
    {
        SceneNode tile;

        // A kind 7 tile hands its layer to setState; 255 finishes the level.
        if ((tile = this.getTile(tx, ty)).kind == 7)
        {
            this.setState(this.getTile(tx, ty).layer);
        }
        else if (tile.kind == 12)
        {
            Integer cnum = new Integer(tile.layer);
            // The layer number is boxed so that Vector.contains compares by value.
            if (!this.triggeredTiles.contains(cnum))
            {
                this.triggeredTiles.addElement(cnum);
                this.pendingMessages = Cue.buildScene(tile.layer, this, tx, ty);
                // A cue that fires this time skips the neighbour door checks; once it has fired,
                // later activations fall through to them.
                return;
            }
        }
        else if (tile.kind == 14)
        {
            this.player.saveCheckpoint(tile.layer);
        }

        // Each of the four neighbours that isOpenTile accepts gets a door trigger.
        if (this.isOpenTile(tx, ty - 1))
        {
            this.addDoorTrigger(tx, ty - 1);
        }

        if (this.isOpenTile(tx, ty + 1))
        {
            this.addDoorTrigger(tx, ty + 1);
        }

        if (this.isOpenTile(tx - 1, ty))
        {
            this.addDoorTrigger(tx - 1, ty);
        }

        if (this.isOpenTile(tx + 1, ty))
        {
            this.addDoorTrigger(tx + 1, ty);
        }
    }

    /**
     * Must stay in step with isOpenTile: a kind 3, 10 or 11 door shows as open when the same
     * condition would let it open.
     */
    public final TextureMipmap getDoorTexture(SceneNode tile)
    {
        if (tile.kind == 3)
        {
            // Kind 3 with layer 255 always uses the plain door texture, without the open or closed
            // indicator.
            if (tile.layer == 255)
            {
                return this.doorTexture;
            }

            return this.player.hasBonus(tile.layer)
                   ? this.doorOpenTexture
                   : this.doorClosedTexture;
        }

        if (tile.kind == 10)
        {
            return this.player.hasHazard(tile.layer)
                   ? this.doorOpenTexture
                   : this.doorClosedTexture;
        }

        if (tile.kind == 11)
        {
            return this.player.ammo.value >= tile.layer
                   ? this.doorOpenTexture
                   : this.doorClosedTexture;
        }

        return this.doorTexture;
    }

    public final TextureMipmap getSwitchTexture(SceneNode tile)
    {
        // Layer 0 shows off while unit is still 65536, layer 1 while active is set, layer 2 always
        // off, and any other layer on, matching useSwitch.
        if (tile.layer == 0)
        {
            return SceneNode.unit == 65536
                   ? this.switchOffTexture
                   : this.switchOnTexture;
        }

        if (tile.layer == 1)
        {
            return SceneNode.active
                   ? this.switchOffTexture
                   : this.switchOnTexture;
        }

        if (tile.layer == 2)
        {
            return this.switchOffTexture;
        }

        return this.switchOnTexture;
    }

    private boolean isOpenTile(int tx, int ty)
    {
        SceneNode tile;

        // Kind 2 is always open, kind 3 when the player has the bonus named by its layer, kind 10
        // when the player has that hazard, and kind 11 when ammo is at least its layer.
        if ((tile = this.getTile(tx, ty)).kind != 2 && (tile.kind != 3 || !this.player.hasBonus(tile.layer)) && (tile.kind != 10 || !this.player.hasHazard(tile.layer)) && (tile.kind != 11 || this.player.ammo.value < tile.layer))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public final void addDoorSlider(int destX, int destY)
    {
        // When the left and right neighbours are both open, the slide runs along x; otherwise it
        // runs along y.
        if (!this.tiles[destX - 1][destY].isBlocked() && !this.tiles[destX + 1][destY].isBlocked())
        {
            // Comparing the player with the tile centre (32768, half a tile) makes the slide move
            // away from the player, for example +1 when the player is left of centre.
            if (this.player.x < (destX << 16) + 32768)
            {
                this.effects.addElement(new TileButton(this, destX, destY, 1, 0));
            }
            else
            {
                this.effects.addElement(new TileButton(this, destX, destY, -1, 0));
            }
        }
        else if (this.player.y < (destY << 16) + 32768)
        {
            this.effects.addElement(new TileButton(this, destX, destY, 0, 1));
        }
        else
        {
            this.effects.addElement(new TileButton(this, destX, destY, 0, -1));
        }
    }

    public final void useSwitch(int destX, int destY)
    {
        SceneNode tile;
        // Layer 0 works only while unit is still 65536, the value resetLevel sets.
        if ((tile = this.getTile(destX, destY)).layer == 0)
        {
            if (SceneNode.unit == 65536)
            {
                this.effects.addElement(new PhaseController(this));
                Sound.play("button.au");
            }
        }
        else if (tile.layer == 1)
        {
            // Layer 1 turns SceneNode.active off once; while it stays off, further presses do
            // nothing and play no sound.
            if (SceneNode.active)
            {
                SceneNode.active = false;
                Sound.play("button.au");
            }
        }
        else if (tile.layer == 2)
        {
            Sound.play("button.au");
            // Setting layer 3 makes the switch one-shot and turns its texture on.
            tile.layer = 3;

            for (int ty = destY - 2; ty <= destY + 2; ++ty)
            {
                for (int tx = destX - 2; tx <= destX + 2; ++tx)
                {
                    SceneNode cell;

                    // Within the 5 by 5 square around the switch, every tile whose isBlocking() is
                    // true becomes kind 2 with layer 0, which isOpenTile always accepts.
                    if ((cell = this.getTile(tx, ty)) != null && cell.isBlocking())
                    {
                        cell.kind = 2;
                        cell.layer = 0;
                    }
                }
            }
        }
    }

    private void addDoorTrigger(int doorX, int doorY)
    {
        boolean existing = false;

        // A trigger on a tile that already has a Lever goes to that Lever through holdOpen instead
        // of adding a second one.
        for (int ei = 0; ei < this.effects.size(); ++ei)
        {
            UpdatableNode eff;

            if ((eff = (UpdatableNode) this.effects.elementAt(ei)) instanceof Lever)
            {
                Lever lev;

                if ((lev = (Lever) eff).x == doorX && lev.y == doorY)
                {
                    lev.holdOpen();
                    existing = true;
                }
            }
        }

        if (existing)
        {
            return;
        }

        // A new Lever is added only when no Lever in effects already sits on this tile.
        this.effects.addElement(new Lever(this, doorX, doorY));
    }
}
