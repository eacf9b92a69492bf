/*
 * A map object that sits on a 16-pixel tile grid and chooses a dialog key by checking its
 * triggerData against GameScreen.missionData. setPosition and moveBy keep the pixel coordinates
 * and the inherited tileCol and tileRow fields in step. updateOnMap turns map pixels into screen
 * coordinates and sets visibility from them.
 */
package unnamed;

public final class Exit extends AnimationPlayer {

    public byte facing = 0;
    public int pixelX = 0;
    public int pixelY = 0;

    public byte[] triggerData = null;

    public Exit(String animName, int loadMode) {
        super(animName, loadMode);
    }

    public final int findTrigger() {
        // triggerData is read as triples of mission index, required value and dialog key. The
        // first triple whose mission entry matches stores its key in ScriptSystem.dialogKey and
        // returns this object's id; with no match the result is -1.
        for (int i = 0; i < triggerData.length; i += 3) {
            if (GameScreen.missionData[triggerData[i]] == triggerData[i + 1]) {
                ScriptSystem.dialogKey = triggerData[i + 2];
                return this.id;
            }
        }
        return -1;
    }

    public final void setPosition(int tileX, int tileY) {
        // Anchors the pixel point at the horizontal centre and bottom edge of the tile: tile (3,5)
        // gives pixel (56,96).
        this.pixelX = (tileX << 4) + 8;
        this.pixelY = (tileY << 4) + 16;
        this.tileCol = tileX;
        this.tileRow = tileY;
    }

    public final boolean updateOnMap() {
        // Only objects on the map can be visible; a 32-pixel band past each screen edge still counts
        // as on screen.
        if (this.onMap) {
            posX = this.pixelX + ScreenHolder.pixelOffsetX - (ScreenHolder.tileStartCol << 4);
            posY = this.pixelY + ScreenHolder.pixelOffsetY - (ScreenHolder.tileStartRow << 4);

            if (posX > -32 && posX < GameState.screenWidth + 32
                    && posY > -32 && posY < GameState.screenHeight + 32) {
                this.visible = true;
                return true;
            }
        }
        this.visible = false;
        return false;
    }

    public final void moveBy(int dx, int dy, int flag) {
        this.pixelX += dx;
        this.pixelY += dy;
        // Inverts setPosition, so pixel (56,96) maps back to tile (3,5).
        this.tileCol = this.pixelX - 8 >> 4;
        this.tileRow = this.pixelY - 16 >> 4;
    }
}
