/*
 * Holds an image path and the tables that SpriteSheetLoader fills in. loadImage creates the image
 * at most once; when creation fails it only prints the path, and image stays null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public short partTable[];
    public short animTable[];
    public short clipTable[];
    public short clipIndex[];
    
    public short clipParts[];
    public int   frameRects[];
    public int   frameMeta[];
    public int   hitBoxes[];
    public int   pivotTable[];
    public short pointTable[];
    
    public Image image;
    private String path;
    
    public SpriteSheet(String path)
    {
        this.path  = path;
    }
    
    public final void loadImage()
    {
        try
        {
            if (this.image == null)
                this.image = Image.createImage(this.path);
        }
        catch (Exception e)
        {
            System.out.println("no se puede cargar imagen: " + this.path);
        }
    }
}
