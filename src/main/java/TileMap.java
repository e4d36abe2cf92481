/*
 * Draws a scrolled grid of image tiles into a fixed-size view. setMap records the grid's size and
 * precomputes each cell's pixel corner into a flat, row-major table. draw then reads that table
 * for only the cells that the current offset brings into view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
  Image[] tiles; 
  byte[][] map; 
  int columns, rows; 
  int mapPixelWidth; 
  int mapPixelHeight; 
  int[][] tilePositions;
  int tileWidth, tileHeight; 
  int viewWidth; 
  int viewHeight;
  int offsetX;
  int offsetY;

  TileMap (Image[] tiles, byte[][] map, int tileWidth, int tileHeight,int viewWidth, int viewHeight) {
    this.tiles = tiles; this.viewWidth = viewWidth; this.viewHeight = viewHeight; this.tileWidth = tileWidth;this.tileHeight = tileHeight;
    setMap(map);
  }

  void setMap (byte[][] map) {

    // Expects a non-empty, rectangular map, since the column count comes only from the first row.
    this.map = map; this.columns = map[0].length; this.rows = map.length;

    mapPixelWidth = columns * tileWidth; mapPixelHeight = rows * tileHeight;

    computePositions();
  }
  
  
  void computePositions() {
    tilePositions=new int[2][rows*columns];
    int pixelY=0;

    for (int y=0;y<rows;y++) {
    int p = y*columns;
    int pixelX=0; for (int x=0;x<columns;x++) {tilePositions[0][p+x]=pixelX; tilePositions[1][p+x]=pixelY; pixelX+=tileWidth;}
    pixelY+=tileHeight;
    }
  }
  
  

  void draw(Graphics g) {
    int startX, startY, stopX, stopY; int rowStart;
    g.setClip(0,0,viewWidth,viewHeight);
    
    // Offsets are zero or negative once scrolled; offsetX -70 with 32-pixel tiles gives startX 2.
    // The two extra cells cover tiles shown in part at both edges.
    startY = (-offsetY/tileHeight);startX = (-offsetX/tileWidth);
    stopY = startY + 2 + viewHeight / tileHeight; stopX = startX + 2 + viewWidth/ tileWidth;
    
    for (int y=startY;y<stopY;y++) {
        
        rowStart = y*columns;
        
        // Cells outside the map are skipped. A value of 0 marks an empty cell, and any other value
        // v draws tiles[v-1].
        for (int x=startX;x<stopX;x++) { if (y>=map.length || x>=map[0].length || y<0 || x<0 || map[y][x] == 0) continue;
            
            if((map[y][x]-1)>=tiles.length) continue;
            
            g.drawImage(tiles[map[y][x]-1], tilePositions[0][rowStart+x]+offsetX, tilePositions[1][rowStart+x]+offsetY, Graphics.TOP|Graphics.LEFT);
            
        }
    }
    
  }
  
}
