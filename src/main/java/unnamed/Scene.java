/*
 * Builds a playable level from a map Sprite: layout reads the map's bounds and the marker boxes in
 * frame 2, createActors turns the lines in frame 1 into actors, and update scrolls the camera and
 * background and advances the actors before paint draws the layers. Map y values are flipped
 * against the map height, so world y grows upward from the bottom of the screen. loadImages must
 * run before layout, because bgRect is sized from GameCanvas.baseImage, and layout must run before
 * createActors, which reads mapBounds. The end-scene constructor runs all three in that order, but
 * the stage constructor runs none of them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene
{
    /**
     * Picks the stage's animation data file and its row of LevelData.layouts; the end scene uses
     * 10.
     */
    private int stage;
    
    public Sprite map;
    public Actor actors[];
    /**
     * Taken from the map in layout, with x and y then forced to 0 and 20; index 3 is the map
     * height used for every y flip.
     */
    public int mapBounds[];
    
    public Image floorImage;
    /**
     * x and y of the screen-sized window into the background image, followed by the image's width
     * and height.
     */
    public int bgRect[];
    
    public int leftMarker[];
    public int rightMarker[];
    /**
     * x, y, width, height in world coordinates, from box 2 of frame 2.
     */
    public int boundsRect[];
    public int centerMarker[];
    
    /**
     * Last target position passed to update; the map offsets, floor and actors are drawn relative
     * to it.
     */
    private int cameraPos[];
    private int screenSize[];
    
    /**
     * Parsed from text once, when the class loads.
     */
    public static final int gravityScale = FixedMath.parseFixed("6.5");
    
    public Scene(int stageID)
    {
        // The images, markers and actors are left unset here, and screenSize stays 0, 0 until
        // layout gets a size.
        this.stage = stageID;
        
        this.map = new Sprite(1, LevelData.animPaths[1] + ""
                                 + Config.scenery + ".png",
                                  LevelData.animPaths[1] + "" + this.stage + ".anu",
                                  0, 0, LevelData.sheetCount);
        
        this.rightMarker  = new int[2];
        this.leftMarker   = new int[2];
        this.centerMarker = new int[2];
        this.boundsRect   = new int[4];
        this.cameraPos    = new int[2];
        this.screenSize   = new int[2];
    }
    
    public Scene()
    {
        // The end scene uses a fixed stage number and its own animation file, and lays itself out
        // at full screen size.
        this.stage = 10;
        
        this.map = new Sprite(1, LevelData.animPaths[1] + ""
                               + Config.scenery + ".png", "/end.anu", 0, 0,
                                  LevelData.sheetCount);
        
        this.rightMarker  = new int[2];
        this.leftMarker   = new int[2];
        this.centerMarker = new int[2];
        this.boundsRect   = new int[4];
        this.cameraPos    = new int[2];
        this.screenSize   = new int[2];
        
        this.screenSize[0] = GameCanvas.screenWidth;
        this.screenSize[1] = GameCanvas.screenHeight;
        
        loadImages();
        layout(this.screenSize);
        createActors();
    }
    
    /**
     * Each line in frame 1 becomes one actor, and LevelData.layouts[stage] needs at least as
     * many entries as there are lines. For example, a line from y 40 to y 10 gives bbHeight 30.
     */
    public final void createActors()
    {
        int bbHeight;
        
        // Frame 1 holds one line per actor.
        this.map.setFrame(1);
        int lines[][] = this.map.getLines();
        
        this.actors = new Actor[lines.length];
        
        for (int i = 0; i < this.actors.length; i++)
        {
            bbHeight = MathUtil.abs(lines[i][1] - lines[i][3]);
            
            // With mapBounds[1] = 20, mapBounds[3] = 100 and a line from y 40 to y 10, y is 20 +
            // (100 - 40 + 30) = 110.
            int pos[] = {
                (this.mapBounds[0] + lines[i][0]),
                (this.mapBounds[1] + (this.mapBounds[3] - lines[i][1] + bbHeight))
            };
            
            this.actors[i] = new Actor(i,
                                       pos,
                                       bbHeight,
                                       LevelData.layouts[this.stage][i][0],
                                       LevelData.layouts[this.stage][i][1],
                                       LevelData.layouts[this.stage][i][2]);
        }
        
        // Returns the map to frame 0, the frame that painting and layout expect.
        this.map.setFrame(0);
    }
    
    public final void loadImages()
    {
        // The background lives in a static field of GameCanvas, so it is shared beyond this scene;
        // dispose clears it.
        GameCanvas.baseImage = GameCanvas.loadImage("/backGround" + Config.scenery + ".png");
        this.map.reset();
        this.floorImage = GameCanvas.loadImage("/floor" + Config.scenery + ".png");
    }
    
    public final void layout(int newSize[])
    {
        int box[];
        
        // Bounds are read from frame 0 of sequence 0, so they don't depend on any frame left by
        // earlier calls.
        this.map.setSequence(0);
        this.map.setFrame(0);
        
        this.screenSize[0] = newSize[0];
        this.screenSize[1] = newSize[1];
        this.mapBounds = this.map.getBounds();
        
        // A fresh array on every layout puts the background scroll back at the origin.
        this.bgRect = new int[4];
        
        this.bgRect[0] = 0;
        this.bgRect[1] = 0;
        this.bgRect[2] = GameCanvas.baseImage.getWidth();
        this.bgRect[3] = GameCanvas.baseImage.getHeight();
        
        this.mapBounds[0] = 0;
        this.mapBounds[1] = 20;
        
        this.map.offsetX  = this.mapBounds[0];
        // Puts the map's bottom edge 20 pixels above the screen bottom: on a 320-pixel screen a
        // 200-pixel map gets offsetY 100 and spans 100 to 300.
        this.map.offsetY  = this.screenSize[1] - this.mapBounds[1] - this.mapBounds[3];
        // Frame 2 holds the marker boxes: 0 left, 1 right, 2 bounds and an optional 3 for the
        // center.
        this.map.setFrame(2);
        
        box = this.map.getBox(0);
        
        this.leftMarker[0] = this.mapBounds[0] + box[0] + MathUtil.halve(box[2]);
        // The left marker uses the flipped y of the box's far edge (box[1] + box[3]), while the
        // right and center markers use the box's vertical middle.
        this.leftMarker[1] = this.mapBounds[1] + ((this.mapBounds[3] - box[1]) - box[3]);
        
        box = this.map.getBox(1);
        
        this.rightMarker[0] = this.mapBounds[0] + box[0] + MathUtil.halve(box[2]);
        this.rightMarker[1] = this.mapBounds[1] + (this.mapBounds[3] - box[1]
                                                   - MathUtil.halve(box[3]));
        
        if ((box = this.map.getBox(3)) != null)
        {
            this.centerMarker[0] = this.mapBounds[0] + box[0] + MathUtil.halve(box[2]);
            this.centerMarker[1] = this.mapBounds[1] + (this.mapBounds[3] - box[1]
                                                        - MathUtil.halve(box[3]));
        }
        else
        {
            // With no box 3, getCenterMarker returns null, so callers must check for it.
            this.centerMarker = null;
        }
        
        this.boundsRect = this.map.getBox(2);
        
        this.boundsRect[0] = this.mapBounds[0] + this.boundsRect[0];
        // The y value is flipped the same way as the left marker, to the box's far edge.
        this.boundsRect[1] = this.mapBounds[1] + this.mapBounds[3] - this.boundsRect[1] - this.boundsRect[3];
        
        this.map.setFrame(0);
    }
    
    public final int[] getLeftMarker()
    {
        // Returns a new array, so callers can't move the stored marker.
        int array[];
        
        (array = new int[2])[0] = this.leftMarker[0];
                array[1] = this.leftMarker[1];
        
        return array;
    }
    
    public final int[] getRightMarker()
    {
        int array[];
        
        (array = new int[2])[0] = this.rightMarker[0];
                array[1] = this.rightMarker[1];
        
        return array;
    }
    
    public final int[] getCenterMarker()
    {
        if (this.centerMarker == null)
        {
            return null;
        }
        
        int array[];
        
        (array = new int[2])[0] = this.centerMarker[0];
                array[1] = this.centerMarker[1];
        
        return array;
    }
    
    /**
     * The background moves one pixel per call in the direction the target moved, while the map
     * moves by the full distance, which gives parallax: a step from x 50 to 58 shifts the map 8
     * pixels but the background 1. Each scroll stops once the screen-sized window would leave the
     * image.
     */
    private void followTarget(int pos[])
    {
        if (pos[0] < this.cameraPos[0] && this.bgRect[0] > 0)
        {
            this.bgRect[0] -= 1;
        }
        else if (pos[0] > this.cameraPos[0] && (this.bgRect[0] + this.screenSize[0]) < this.bgRect[2])
        {
            this.bgRect[0] += 1;
        }
        
        if (pos[1] > this.cameraPos[1] && (this.bgRect[1] + this.screenSize[1]) < this.bgRect[3])
        {
            this.bgRect[1] += 1;
        }
        else if (pos[1] < this.cameraPos[1] && this.bgRect[1] > 0)
        {
            this.bgRect[1] -= 1;
        }
        
        this.cameraPos[0] = pos[0];
        this.cameraPos[1] = pos[1];
        
        this.map.offsetX  = this.mapBounds[0] - this.cameraPos[0];
        // Adding the camera y lowers the map on screen as the target rises, since world y grows
        // upward.
        this.map.offsetY  = this.screenSize[1] - this.mapBounds[1] - this.mapBounds[3] + this.cameraPos[1];
    }
    
    /**
     * Background, floor, map and then the actors' targets in front; actors themselves are drawn by
     * paintActors, which the caller runs separately.
     */
    public final void paint(Graphics g)
    {
        paintBackground(g);
        paintFloor(g);
        
        paintMap(g);
        paintForeground(g);
    }
    
    public final int getMapHeight()
    {
        return this.mapBounds[3];
    }
    
    public final void paintActors(Graphics g)
    {
        for (int i = 0; i < this.actors.length; i++)
        {
            this.actors[i].draw(g, this.cameraPos, this.screenSize);
        }
    }
    
    public final void dispose()
    {
        // After this, paint and update dereference cleared fields, so the scene can't be used
        // again.
        GameCanvas.baseImage = null;
        
        this.bgRect = this.cameraPos = this.screenSize = this.boundsRect = this.rightMarker = null;
        this.floorImage = null;
        
        this.map.release();
        this.map = null;
        
        this.actors = null;
    }
    
    public final void update(int camera[], int viewSize[])
    {
        // The camera moves first, and actors are then updated against that same camera position.
        followTarget(camera);
        updateActors(camera, viewSize);
    }
    
    private void paintMap(Graphics g)
    {
        this.map.paintClipped(g, 0, 0, this.screenSize[0], this.screenSize[1]);
    }
    
    private void paintForeground(Graphics g)
    {
        for (int i = 0; i < this.actors.length; i++)
        {
            this.actors[i].drawTarget(g, this.cameraPos, this.screenSize);
        }
    }
    
    private void updateActors(int camera[], int viewSize[])
    {
        for (int i = 0; i < this.actors.length; i++)
        {
            // Visibility is worked out before each actor advances.
            this.actors[i].updateVisibility(camera, viewSize);
            this.actors[i].advance();
        }
    }
    
    public final void paintBackground(Graphics g)
    {
        // The source y is counted up from the image bottom: a 480-pixel image on a 320-pixel
        // screen with bgRect[1] 0 shows source rows 160 to 480, and a larger bgRect[1] shows
        // higher rows.
        GameCanvas.drawImageRegion(g, GameCanvas.baseImage, 
                                      this.bgRect[0],
                                      (this.bgRect[3] - this.bgRect[1]) - this.screenSize[1],
                                      this.screenSize[0],
                                      this.screenSize[1],
                                      0, 0, 0, 0);
    }
    
    private void paintFloor(Graphics g)
    {
        int floorW = this.floorImage.getWidth(),
            floorH = this.floorImage.getHeight();
        
        // The remainder gives the scroll within one tile; for a negative camera x it is negative
        // and gets wrapped below.
        int tile = (this.cameraPos[0] % floorW);
        
        // three floor rows, each 20 pixels higher and shifted down by 2
        for (int i = 0; i < 3; i++)
        {
            // Skips a row whose top would lie above the screen. With a 320-pixel screen and camera
            // y 0, the rows start at y 300, 282 and 264.
            if ((this.screenSize[1] + this.cameraPos[1]) - 20 - (i * 20) >= 0)
            {
                if (tile < 0)
                    tile = floorW - MathUtil.abs(tile);
                    
                // The first, partial tile starts at source x tile and is drawn at screen x 0.
                GameCanvas.drawImageRegion(g, this.floorImage,
                                              tile, 0,
                                              floorW - tile,
                                              floorH,
                                              0, this.screenSize[1] + this.cameraPos[1] - 20 - (i * 20) + (i * 2),
                                              0, 0);
            
                // The condition reduces to x < GameCanvas.screenWidth, so whole tiles follow until
                // the screen width is covered.
                for (int x = floorW - tile; (x + this.cameraPos[0]) < (this.cameraPos[0] + GameCanvas.screenWidth); x += this.floorImage.getWidth())
                {
                    GameCanvas.drawImage(g, this.floorImage, 
                         x, (this.screenSize[1] + this.cameraPos[1] - 20 - (i * 20) + (i * 2)), 
                         0, 0);
                }
            }
        }
    }
}
