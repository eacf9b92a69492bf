/*
 * Moves a map sprite around a tile-anchored origin on each update. It wanders by a drift offset,
 * switches to chasing hero 0 when that hero comes near, and flags arrival when it is close. While
 * visible, its position is the origin plus the drift, and the origin is rebuilt from its tile and
 * the ScreenHolder scroll values. While enabled is false, updateOnMap counts calls and restores
 * the chaser at its origin on the 200th.
 */
package unnamed;

public final class Chaser extends AnimationPlayer {
    public int mode;      // patrol mode (0=random, 1=horizontal, 2=vertical, 3=still)
    /**
     * Drift is the offset from the origin, and heading selects the next 2-pixel step, with -1
     * meaning none. stepCount serves as the 4-call patrol timer and also as the respawn countdown
     * while disabled.
     */
    public int driftX, driftY, heading, stepCount;
    public int originX, originY;
    /**
     * chasing is set only in mode 0 and cleared only by respawn or setPosition. updateOnMap sets
     * arrived but never clears it.
     */
    public boolean chasing, arrived;
    public int chaseTicks;

    public Chaser(final String animName, final int loadMode, final int mode) {
        super(animName, loadMode);
        // Masking keeps mode in 0..3, so a passed 5 becomes 1.
        this.mode = mode & 3;
        this.driftX = 0;
        this.driftY = 0;
        this.heading = -1;
        this.stepCount = 0;
    }

    @Override
    public final void release() {
        super.release();
    }

    /**
     * Returns true only when the chaser is enabled and its tile lies within one tile of the
     * visible window; every other path ends with visible false.
     */
    public final boolean updateOnMap() {
        if (enabled) {
            if (chasing) {
                ++chaseTicks;
                // Shift binds looser than minus, so this adds half the gap plus 2: hero x 100 and
                // chaser x 80 add (20 >> 1) + 2 = 12.
                driftX += (GameScreen.heroes[0].posX - posX >> 1) + 2;
                driftY += (GameScreen.heroes[0].posY - posY >> 1) + 2;
                if (posX >= GameScreen.heroes[0].posX - 9 && posX <= GameScreen.heroes[0].posX + 9 && posY >= GameScreen.heroes[0].posY - 9 && posY <= GameScreen.heroes[0].posY + 9) {
                    chaseTicks = 0;
                    arrived = true;
                }
                // chaseTicks resets to 0 whenever the chaser is within 9 pixels, so a snap onto
                // hero 0 happens only after five ticks spent farther away. The position is rebuilt
                // from origin plus drift below, so the snap sets the drift.
                if (chaseTicks >= 5) {
                    driftX = GameScreen.heroes[0].posX - originX;
                    driftY = GameScreen.heroes[0].posY - originY;
                }
            } else {
                switch (mode) {
                    case 0:
                        // Mode 0 watches a 101-pixel square centred on its origin rather than its
                        // current position, and once triggered it keeps chasing.
                        if (GameScreen.heroes[0].posX >= originX - 50 && GameScreen.heroes[0].posX <= originX + 50 && GameScreen.heroes[0].posY >= originY - 50 && GameScreen.heroes[0].posY <= originY + 50) {
                            chasing = true;
                            break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // The other modes never chase; they report arrival when hero 0 is within
                        // 20 pixels across and 15 down.
                        if (posX >= GameScreen.heroes[0].posX - 20 && posX <= GameScreen.heroes[0].posX + 20 && posY >= GameScreen.heroes[0].posY - 15 && posY <= GameScreen.heroes[0].posY + 15) {
                            arrived = true;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // A heading is drawn every fourth call, so each heading lasts four steps.
                if (++stepCount == 4) {
                    stepCount = 0;
                    switch (mode) {
                        case 0:
                            heading = MathUtil.randomInt(4);
                            break;
                        case 1:
                            heading = MathUtil.randomInt(2);
                            break;
                        case 2:
                            heading = 2 + MathUtil.randomInt(2);
                            break;
                        case 3:
                            heading = -1;
                            break;
                    }
                }
                switch (heading) {
                    case 0:
                        // A step that would leave the range is dropped rather than shortened,
                        // which keeps x within -32..32 and y within -16..16.
                        driftX -= (driftX - 2 < -32) ? 0 : 2;
                        break;
                    case 1:
                        // With driftX at 31, moving right would reach 33, which is past 32, so
                        // driftX stays 31.
                        driftX += (driftX + 2 > 32) ? 0 : 2;
                        break;
                    case 2:
                        driftY -= (driftY - 2 < -16) ? 0 : 2;
                        break;
                    case 3:
                        driftY += (driftY + 2 > 16) ? 0 : 2;
                        break;
                }
            }
            if (tileCol >= ScreenHolder.tileStartCol - 1 && tileRow >= ScreenHolder.tileStartRow - 1 && tileCol <= ScreenHolder.tileStartCol + ScreenHolder.viewTileCols + 1 && tileRow <= ScreenHolder.tileStartRow + ScreenHolder.viewTileRows + 1) {
                // Tiles are 16 pixels, so tileCol 5 with tileStartCol 3 and offset 0 gives 2*16 +
                // 8 = 40.
                originX = (tileCol - ScreenHolder.tileStartCol << 4) + ScreenHolder.pixelOffsetX + 8;
                originY = (tileRow - ScreenHolder.tileStartRow << 4) + ScreenHolder.pixelOffsetY + 16;
                posX = originX + driftX;
                posY = originY + driftY;
                visible = true;
                return true;
            }
            // Off-window, the position collapses onto the origin while the drift is kept, and the
            // call falls through to report not visible.
            snapToOrigin();
        } else if (++stepCount >= 200) {
            originX = (tileCol - ScreenHolder.tileStartCol << 4) + ScreenHolder.pixelOffsetX + 8;
            originY = (tileRow - ScreenHolder.tileStartRow << 4) + ScreenHolder.pixelOffsetY + 16;
            posX = originX;
            posY = originY;
            driftX = 0;
            driftY = 0;
            heading = -1;
            stepCount = 0;
            visible = true;
            chasing = false;
            arrived = false;
            enabled = true;
        }
        visible = false;
        return false;
    }

    private void snapToOrigin() {
        originX = (tileCol - ScreenHolder.tileStartCol << 4) + ScreenHolder.pixelOffsetX + 8;
        originY = (tileRow - ScreenHolder.tileStartRow << 4) + ScreenHolder.pixelOffsetY + 16;
        posX = originX;
        posY = originY;
    }

    /**
     * Origin is computed from the current ScreenHolder scroll values.
     */
    public final void setPosition(final int col, final int row) {
        this.tileCol = col;
        this.tileRow = row;
        originX = (this.tileCol - ScreenHolder.tileStartCol << 4) + ScreenHolder.pixelOffsetX + 8;
        originY = (this.tileRow - ScreenHolder.tileStartRow << 4) + ScreenHolder.pixelOffsetY + 16;
        posX = originX;
        posY = originY;
        driftX = 0;
        driftY = 0;
        heading = -1;
        stepCount = 0;
        visible = true;
        arrived = false;
        enabled = true;
        chasing = false;
        // Placement leaves the chaser enabled and on the map, with drift and heading cleared.
        onMap = true;
    }
}
