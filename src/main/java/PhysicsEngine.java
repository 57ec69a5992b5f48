import java.util.Vector;

/**
    The PhysicsEngine is responsible for physics-related operations,
    such as movement, positioning, and collisions.
*/
public final class PhysicsEngine {


    private GameMap level;


    public PhysicsEngine(GameMap level) {
        this.level = level;
    }


    /**
     * Order: move, resolve collisions, add any dropped actor, then re-file the actor under its
     * tile. The removal check comes after the drop, so a removed actor's drop is still added.
     */
    public final void moveObject(Actor obj, int elapsedTime) {


        int oldX = obj.x;
        int oldY = obj.y;

        // let the object move!
        obj.update(elapsedTime);

        // resolve its position
        if (oldX != obj.x || oldY != obj.y) {

            // make sure the object is not inside other objects
            // or walls
            resolveCollision(obj, oldX, oldY);
        }


        // check if Actor wants to drop anything
        Actor dropped = obj.takeNext();
        if (dropped != null) {

            // resolve a projectile's path from the dropper's position
            if (dropped instanceof GrappleShot) {
                // The dropper's position is used as the projectile's old position, so the path
                // from dropper to spawn point is swept for actors and walls.
                resolveCollision(dropped, obj.x, obj.y);
            }

            level.addObject(dropped);
        }

        SceneNode oldTile = obj.group;

        if (obj.removed) {
            if (oldTile != null) {
                oldTile.detach(obj);
            }
            return;
        }

        // see if the object moved to a different tile.
        SceneNode newTile = level.getTileAt(obj);
        if (newTile != oldTile) {

            // The player is never attached to a tile. findNearby() checks it separately, at index
            // -1.
            if (obj instanceof PlayerShip) {

                // only the player needs to activate the tiles
                level.activateTile(obj.x >> 16, obj.y >> 16);
            }
            else {
                if (oldTile != null) {
                    oldTile.detach(obj);
                }

                if (newTile != null) {
                    newTile.attach(obj);
                }
            }
        }
    }


    private void resolveCollision(final Actor mover, int oldX, int oldY) {

        // move 'mover' to an unblocked position by checking for
        // overlapping sprites and then checking for blocked tiles.

        resolveOverlap(mover, oldX, oldY);
        // Tiles are checked after actors, so the final position is always clamped against walls,
        // even when that undoes an actor push.
        clampToTiles(mover, oldX, oldY);
    }


    private void resolveOverlap(final Actor mover, int oldX, int oldY) {

        // approximate where 'mover' crashed into the object it collided
        // with, then move it so that it no longer overlaps what it ran into.

        if (mover.friction == 0) {
            return;
        }

        Actor[] collides = findObstacles(mover, oldX, oldY);

        // make sure there's collisions and the mover is solid
        if (collides == null || mover.state == 0) {
            return;
        }


        if (collides.length == 1) {
        // ran into a single object

            Actor obst = collides[0];

            if (mover.state == 2) {

                // push mover away so that its circumference touches
                // obst's circumference

                long dx = mover.x - obst.x;
                long dy = mover.y - obst.y;
                // The product of two 16.16 values has 32 fraction bits, and >>16 brings it back to
                // 16.16. Example: dx = 2.0 (131072) gives 262144, which is 4.0.
                long distanceSqr = (dx * dx + dy * dy) >> 16;

                // guard against division by zero
                long distance = FixedMath.sqrt(distanceSqr);
                if (distance != 0) {
                    long friction = mover.friction + obst.friction;
                    // Places the mover on the line from obst through the mover, at the sum of both
                    // radii, so the circles just touch. Equal centres leave it unmoved.
                    mover.x = obst.x + (int)(dx * friction / distance);
                    mover.y = obst.y + (int)(dy * friction / distance);
                }
            }

            else if (mover.state == 1) {

                // move mover from oldX, oldY along its path, stopping
                // right outside the collision

                int angle = FixedMath.atan2(
                    mover.y - oldY, mover.x - oldX);

                int cosAngle = FixedMath.cos(angle);
                int sinAngle = FixedMath.sin(angle);

                // obst's position with oldX, oldY as the origin
                int tx = obst.x - oldX;
                int ty = obst.y - oldY;

                // rotate it so the path lies along the x axis
                int newTX = FixedMath.multiplyFixed(tx, cosAngle) +
                    FixedMath.multiplyFixed(ty, sinAngle);

                int newTY = FixedMath.multiplyFixed(ty, cosAngle) -
                    FixedMath.multiplyFixed(tx, sinAngle);


                // "friction" acts as the collision radius of each Actor
                int friction = mover.friction + obst.friction + 256;
                int halfDiff =
                    FixedMath.multiplyFixed(friction, friction) -
                    FixedMath.multiplyFixed(newTY, newTY);

                // only adjust if there's actually a collision
                if (halfDiff >= 0) {
                    int halfDist = FixedMath.sqrt(halfDiff);
                    mover.x = oldX + FixedMath.multiplyFixed(
                        newTX - halfDist, cosAngle);
                    mover.y = oldY + FixedMath.multiplyFixed(
                        newTX - halfDist, sinAngle);
                }
            }
        }

        else {
        // ran into 2 objects: move mover to the closer of the two
        // positions where it touches both of them

            final Actor o1 = collides[0];
            final Actor o2 = collides[1];

            // Circle-circle intersection. Example: o1 at 0 and o2 at 4 with r1 = r2 = 3 give a =
            // (9 - 9 + 16) / 8 = 2 and h² = 9 - 4 = 5. The two points are (2, ±2.24).
            long dx = o2.x - o1.x;
            long dy = o2.y - o1.y;
            long r1 = o1.friction + mover.friction;
            long r2 = o2.friction + mover.friction;
            long radius1Sqr = FixedMath.multiplyFixed(r1, r1);
            long radius2Sqr = FixedMath.multiplyFixed(r2, r2);
            long distanceSqr = (dx * dx + dy * dy) >> 16;
            // Equal centres, or an offset so small the shift rounds it to 0, would divide by zero
            // below.
            if (distanceSqr <= 0) {
                // just put it right back where it was
                mover.x = oldX;
                mover.y = oldY;
                return;
            }
            long distance = FixedMath.sqrt(distanceSqr);

            // intersect the circle of radius r1 around o1 with the
            // circle of radius r2 around o2:
            // a = distance from o1 to the chord along the line o1-o2
            // h = half the length of the chord
            long a = FixedMath.divideFixed(radius1Sqr - radius2Sqr + distanceSqr, 2L * distance);

            long hSqr = radius1Sqr - FixedMath.multiplyFixed(a, a);
            if (hSqr <= 0) {
                // the circles don't intersect
                mover.x = oldX;
                mover.y = oldY;
                return;
            }
            long h = FixedMath.sqrt(hSqr);

            long cx = o1.x + FixedMath.multiplyDivide(a, dx, distance);
            long cy = o1.y + FixedMath.multiplyDivide(a, dy, distance);
            long px = FixedMath.multiplyDivide(h, dy, distance);
            long py = FixedMath.multiplyDivide(h, dx, distance);

            // get the two virtual points
            long v1x = cx + px;
            long v1y = cy - py;
            long v2x = cx - px;
            long v2y = cy + py;

            // pick the closest, virtual obstacle position
            long diff1 = (v1x - oldX) * (v1x - oldX) + (v1y - oldY) * (v1y - oldY);
            long diff2 = (v2x - oldX) * (v2x - oldX) + (v2y - oldY) * (v2y - oldY);
            // The intersection nearer the old position wins. A tie reverts to the old position.
            if (diff1 < diff2) {
                mover.x = (int)v1x;
                mover.y = (int)v1y;
            }
            else if (diff1 > diff2) {
                mover.x = (int)v2x;
                mover.y = (int)v2y;
            }
            else {
                // both equally close; stay at the old position
                mover.x = oldX;
                mover.y = oldY;
            }
        }
    }


    /**
     * Non-solid actors (state 0) only get onTick(). State 2 slides along the blocking wall, and
     * state 1 moves back along its path to the wall.
     */
    private void clampToTiles(Actor obj, int oldX, int oldY) {

        // do some checks to ensure 'mover' isn't inside a wall

        if (obj.friction == 0) {
            return;
        }

        boolean checkDoors = obj instanceof PlayerShip;

        // projectiles don't block against some map objects
        int kindsToIgnore = (obj instanceof GrappleShot) ?
            21845 : 0;

        int blockedEdges =
            checkTileCollisions(oldX, oldY, obj.x, obj.y, kindsToIgnore,
            obj.friction, checkDoors);
        if (blockedEdges == 0) {
            return;
        }

        // allow obj to react to hitting walls
        obj.onTick(blockedEdges);

        if (obj.state == 0) {
            // don't clamp it down
            return;
        }

        else if (obj.state == 2) {
            // slide against the wall

            int newX = obj.x;
            int newY = obj.y;
            boolean wasBlockedX = false;
            boolean wasBlockedY = false;

            if ((blockedEdges & 4) != 0) {
                // (oldX & 0xffff0000) is the left edge of the old tile, and (oldX | 0xffff) is its
                // last value before the right edge. Example: oldX = 3.75 tiles with friction 0.25
                // gives 3.0 + 0.25 = 3.25.
                newX = (oldX & 0xffff0000) + obj.friction;
                wasBlockedX = true;
            }
            else if ((blockedEdges & 8) != 0) {
                newX = (oldX | 0x0000ffff) - obj.friction;
                wasBlockedX = true;
            }

            if ((blockedEdges & 1) != 0) {
                newY = (oldY & 0xffff0000) + obj.friction;
                wasBlockedY = true;
            }
            else if ((blockedEdges & 2) != 0) {
                newY = (oldY | 0x0000ffff) - obj.friction;
                wasBlockedY = true;
            }

            // Both axes are blocked. First keep the Y movement with X clamped; if that is clear,
            // use it. Otherwise try keeping X with Y clamped. If neither is clear, both stay
            // clamped.
            if (wasBlockedX && wasBlockedY) {
            // hit corner check to see which axis will cause collision

                blockedEdges = checkTileCollisions(oldX, oldY, newX, obj.y, 0, obj.friction, checkDoors);
                if (blockedEdges == 0) {
                    newY = obj.y;
                }
                else {
                    blockedEdges = checkTileCollisions(oldX, oldY, obj.x, newY, 0, obj.friction, checkDoors);
                    if (blockedEdges == 0) {
                        newX = obj.x;
                    }
                }
            }

            obj.x = newX;
            obj.y = newY;
        }

        else if (obj.state == 1) {
        // move back along the path to where it hit the wall

            int curX = obj.x;
            int curY = obj.y;

            // hit point on a vertical wall
            long newX = 0;
            long newY = 0;
            boolean canBounceX = false;

            // hit point on a horizontal wall
            long newX2 = 0;
            long newY2 = 0;
            boolean canBounceY = false;

            if ((blockedEdges & 4) != 0) {
                newX = (oldX & 0xffff0000) + obj.friction;
                // Similar triangles give the hit point on the wall. Bits 4 and 8 are set only when
                // curX != oldX, and bits 1 and 2 only when curY != oldY, so these divisors are
                // never 0.
                newY = oldY + (newX - oldX) * (curY - oldY) / (curX - oldX);
                canBounceX = !level.isBlocked((int)newX >> 16, (int)newY >> 16);
            }
            else if ((blockedEdges & 8) != 0) {
                newX = (oldX | 0x0000ffff) - obj.friction;
                newY = oldY + (newX - oldX) * (curY - oldY) / (curX - oldX);
                canBounceX = !level.isBlocked((int)newX >> 16, (int)newY >> 16);
            }

            if ((blockedEdges & 1) != 0) {
                newY2 = (oldY & 0xffff0000) + obj.friction;
                newX2 = oldX + (newY2 - oldY) * (curX - oldX) / (curY - oldY);
                canBounceY = !level.isBlocked((int)newX2 >> 16, (int)newY2 >> 16);
            }
            else if ((blockedEdges & 2) != 0) {
                newY2 = (oldY | 0x0000ffff) - obj.friction;
                newX2 = oldX + (newY2 - oldY) * (curX - oldX) / (curY - oldY);
                canBounceY = !level.isBlocked((int)newX2 >> 16, (int)newY2 >> 16);
            }

            int bounceX;
            int bounceY;

            // take the closer hit point
            if (canBounceX && canBounceY) {
                if ((newX - oldX) * (newX - oldX) + (newY - oldY) * (newY - oldY) <=
                    (newX2 - oldX) * (newX2 - oldX) + (newY2 - oldY) * (newY2 - oldY))
                {
                    bounceX = (int)newX;
                    bounceY = (int)newY;
                }
                else {
                    bounceX = (int)newX2;
                    bounceY = (int)newY2;
                }
            }
            else if (canBounceX) {
                bounceX = (int)newX;
                bounceY = (int)newY;
            }
            else if (canBounceY) {
                bounceX = (int)newX2;
                bounceY = (int)newY2;
            }
            else {
                // don't move it at all
                obj.x = oldX;
                obj.y = oldY;
                return;
            }

            obj.x = bounceX;
            obj.y = bounceY;
        }
    }


    // returns the blocked edges: 1 = top, 2 = bottom, 4 = left, 8 = right
    private int checkTileCollisions(int oldX, int oldY, int curX, int curY,
            int canPassType, int friction, boolean checkDoors)
    {

        // figure out the tiles covered by the mover at curX, curY
        int oldTX = oldX >> 16;
        int oldTY = oldY >> 16;
        // Example: curX = 3.5 tiles with friction 0.25 spans tiles 3 to 3.
        int minTX = (curX - friction) >> 16;
        int minTY = (curY - friction) >> 16;
        int maxTX = (curX + friction) >> 16;
        int maxTY = (curY + friction) >> 16;
        int blockedEdges = 0;

        for (int y = minTY; y <= maxTY; y++) {
            for (int x = minTX; x <= maxTX; x++) {

                SceneNode tile = level.getTile(x, y);
                if (tile == null || tile.blocksAt(canPassType)) {

                    // mark the edge that's blocked in the
                    // direction of movement

                    if (x < oldTX && curX < oldX) {
                        blockedEdges |= 4;
                    }
                    else if (x > oldTX && curX > oldX) {
                        blockedEdges |= 8;
                    }
                    if (y < oldTY && curY < oldY) {
                        blockedEdges |= 1;
                    }
                    else if (y > oldTY && curY > oldY) {
                        blockedEdges |= 2;
                    }

                    if (checkDoors && tile != null &&
                        tile.scale == 0)
                    {
                        // check for doors and switches
                        if (tile.kind == 4) {
                            level.addDoorSlider(x, y);
                        }
                        else if (tile.kind == 5) {
                            level.useSwitch(x, y);
                        }
                    }
                }
            }
        }
        return blockedEdges;
    }


    /**
     * A move longer than the radius is swept in n steps of at least the radius, so fast movers
     * can't pass through actors. Example: a 1.0-tile move with radius 0.25 checks 0.25, 0.5, 0.75
     * and 1.0. On a hit the mover is left at that step's position.
     */
    private Actor[] findObstacles(Actor mover, int oldX, int oldY) {

        int newX = mover.x;
        int newY = mover.y;
        long xx = newX - oldX;
        long yy = newY - oldY;
        long distanceSqr = (xx * xx + yy * yy) >> 16;

        int bounceFriction = mover.friction;
        if (distanceSqr > FixedMath.multiplyFixed(bounceFriction, bounceFriction)) {

            // the move is longer than the mover's radius: creep the
            // mover along the path in steps of its radius

            int n = (int)(FixedMath.sqrt(distanceSqr) / bounceFriction);
            for (int i=1; i<=n; i++) {

                mover.x = oldX + (int)(i * xx / n);
                mover.y = oldY + (int)(i * yy / n);

                Actor[] collides = findNearby(mover);
                if (collides != null) {
                    // stop at the first collision
                    return collides;
                }
            }
            // no collision along the way; restore the new position
            mover.x = newX;
            mover.y = newY;
        }

        return findNearby(mover);
    }


    /**
     * Returns the one or two nearest solid, collidable actors on the 3x3 tiles around the mover,
     * nearest first, or null. The player is considered only once, and only when some nearby tile
     * has children.
     */
    private Actor[] findNearby(final Actor mover) {

        // see if 'mover' collides with any actors surrounding it

        int tx = mover.x >> 16;
        int ty = mover.y >> 16;

        Actor c1 = null;
        Actor c2 = null;
        long d1 = Long.MAX_VALUE;
        long d2 = Long.MAX_VALUE;

        // check the tiles nearby
        boolean checkedPlayer = false;

        for (int x = tx - 1; x <= tx + 1; x++) {
            for (int y = ty - 1; y <= ty + 1; y++) {

                if (mover.removed) {
                    // stop looking once the mover is removed
                    break;
                }

                SceneNode tile = level.getTile(x, y);
                if (tile == null || !tile.hasChildren()) {
                    continue;
                }

                Vector children = tile.children;
                for (int i = -1; i < children.size(); i++) {

                    if (mover.removed) {
                        // same reason as above
                        break;
                    }

                    Actor cur;
                    if (i == -1) {
                        if (checkedPlayer) {
                            continue;
                        }
                        cur = level.player;
                        checkedPlayer = true;
                    }
                    else {
                        cur = (Actor)children.elementAt(i);
                    }

                    if (cur.removed) {
                        continue;
                    }

                    long xx = cur.x - mover.x;
                    long yy = cur.y - mover.y;

                    // Skips anything at exactly the mover's position, which includes the mover
                    // itself.
                    if (xx == 0 && yy ==0) {
                        continue;
                    }

                    // is 'cur' within the collision range?
                    long friction = mover.friction + cur.friction;
                    // Both sides are raw 32.32 squares, so no shift is needed for the comparison.
                    long collideRadius = friction * friction;
                    long distanceSqr = (xx * xx + yy * yy);
                    if (distanceSqr >= collideRadius) {
                        continue;
                    }

                    // make sure that the type of 'mover' and 'cur'
                    // can collide with each other
                    if (!mover.canCollideWith(cur)) {
                        continue;
                    }

                    // non-solid actors don't block
                    if (cur.state == 0) {
                        continue;
                    }

                    if (c1 == null) {
                        c1 = cur;
                        d1 = distanceSqr;
                    }
                    else if (distanceSqr < d1) {
                        c2 = c1;
                        d2 = d1;
                        c1 = cur;
                        d1 = distanceSqr;
                    }
                    else if (c2 == null || distanceSqr < d2) {
                        c2 = cur;
                        d2 = distanceSqr;
                    }
                }
            }
        }

        if (c1 == null) {
            // no collisions
            return null;
        }
        else if (c2 == null) {
            return new Actor[] { c1 };
        }

        return new Actor[] { c1, c2 };
    }


    /**
     * True when the player is on the tile or on one of its four neighbours, when anything is
     * attached to the tile, or when an actor on a surrounding tile reaches into it.
     */
    public final boolean isOccupied(int tx, int ty) {
        // is the player or any actor on or near the tile?


        // the player is too close to the tile
        int playerTX = level.player.x >> 16;
        int playerTY = level.player.y >> 16;
        int blockRange = (Math.abs(tx - playerTX) + Math.abs(ty - playerTY));
        if (blockRange < 2) {
            return true;
        }

        // check the tile itself
        SceneNode tile = level.getTile(tx, ty);
        if (tile != null && tile.hasChildren()) {
            return true;
        }

        // center of tile
        int x = (tx << 16) + 32768;
        int y = (ty << 16) + 32768;

        // check actors on the surrounding 3x3 tiles
        for (int x2 = tx - 1; x2 <= tx + 1; x2++) {
            for (int y2 = ty - 1; y2 <= ty + 1; y2++) {
                if (x2 == tx && y2 == ty) {
                    continue; // the center was already checked
                }

                // check for anything occupying the tile
                tile = level.getTile(x2, y2);
                if (tile == null || !tile.hasChildren()) {
                    continue;
                }
                Vector children = tile.children;
                for (int i = 0; i < children.size(); i++) {
                    Actor cur = (Actor)children.elementAt(i);

                    // capsule the actor's collision radius in a rectangle..
                    int range = 32768 + cur.friction;
                    if (Math.abs(cur.x - x) <= range &&
                        Math.abs(cur.y - y) <= range)
                    {
                        // hit!
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
