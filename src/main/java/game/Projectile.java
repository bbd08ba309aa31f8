/*
 * Moves short-lived projectiles in fixed-point coordinates, where shifting right by 10 gives
 * pixels. spawn takes a pooled sprite and init resets it. For kind 6, and for homing kind 7, a
 * start inside a type-3 tile leaves a pool-10 projectile and kills the projectile. Each tick, move
 * adds speed to the offset, and update runs the per-kind behaviour.
 */
package game;

public final class Projectile extends Sprite
{
  public boolean homing;
  
  // Spawn offsets in pixels, indexed by variant
  public int[][] offsets = { { 0, -14 }, { -14, -14 }, { -14, 0 }, { -14, 14 }, { 0, 14 } };
  
  public Projectile( int id, SpriteLoader loader )
  {
    super( id, loader );
  }
  
  public final void init( int type, int x, int y, int offX, int offY, int speedX, int speedY, boolean homing )
  {
    setType( type, 0 );
    frame = Sprite.frameTable[ kind ];
    this.homing = homing;
    
    posX = x;
    posY = y;
    deltaX = 0;
    deltaY = 0;
    offsetX = offX;
    offsetY = offY;
    this.speedX = speedX;
    this.speedY = speedY;
    age = 0;
    wait = 0;
    alive = true;
    hitTimer = 0;
    anim = 2;
    
    if( kind == 6 )
    {
      // In Game.mode 3, kind 6 returns here and skips both wall checks.
      if( Game.mode == 3 )
        return;
    
      // Tests the spot one offset back from the spawn position.
      if( hitsWall( posX - offsetX, posY - offsetY ) )
      {
        spawn( 10, 0, posX - offsetX, posY - offsetY, 0, 0, 0, 0, false );
        kill();
        return;
      }
      else
        advance();
    }
    else if( kind == 10 )
      GameMIDlet.playEffect( 2, 1, 200 );
    else
      timer = 0;
    
    // A homing kind 7 that starts inside a wall is replaced at once by a pool-10 projectile.
    if( kind == 7 && homing && hitsWall( posX, posY ) )
    {
      spawn( 10, 0, posX, posY, 0, 0, 0, 0, false );
      kill();
    }
  }
  
  public final void move()
  {
    // Game.mode 3 hands motion to the base Sprite.move.
    if( Game.mode == 3 )
    {
      super.move();
      return;
    }
    
    beforeMove();
    offsetX += speedX;
    offsetY += speedY;
    deltaX = offsetX;
    deltaY = offsetY;
    // Only kind 6 and homing kind 7 get force, clamping and collision, and these may change deltaX
    // and deltaY before they are added to the position.
    if( kind == 6 || ( kind == 7 && homing ) )
    {
      applyForce();
      clampX();
      clampY();
      collide();
    }
    posX += deltaX;
    posY += deltaY;
  }
  
  public static final void spawn( int id, int type, int x, int y, int offX, int offY, int speedX, int speedY, boolean homing )
  {
    Projectile spr = ( Projectile )GameLevel.getInstance().obtainSprite( id, -1 );
    if( spr != null )
      spr.init( type, x, y, offX, offY, speedX, speedY, homing );
  }
  
  public final void update()
  {
    switch( kind )
    {
      case 6:
        if( !this.isActive() )
          kill();
        else
        {
          // Kind 6 leaves a pool-13 GameObject at a variant-specific offset, mirrored on x when
          // facing is nonzero.
          GameObject.spawn( 13, 0, posX + ( offsets[ variant ][ 0 ] << 10 ) * ( facing == 0 ? 1 : -1 ), posY + ( offsets[ variant ][ 1 ] << 10 ) );
          advance();
        }
      break;
      case 7:
        if( isExpired() )
        {
          spawn( 10, 0, posX, posY, 0, 0, 0, 0, false );
          kill();
        }
      break;
      case 10:
        if( isExpired() )
        {
          kill();
          return;
        }
        if( phase == 1 )
          flip();
        // Kind 10 flips during phase 1 and advances only in phases 0 and 1.
        if( phase == 0 || phase == 1 )
          advance();
      break;
    }
  }
  
  // Checks whether the bounding box at the given position overlaps a tile of type 3
  public final boolean hitsWall( int x, int y )
  {
    // Example: with x 5120 (5 pixels), left -4 and right 4, columns 1 to 9 are tested in steps of
    // Level.stepX.
    int minX = ( x >> 10 ) + left, maxX = ( x >> 10 ) + right;
    int minY = ( y >> 10 ) + top, maxY = ( y >> 10 ) + bottom;
    for( int i = minY; i <= maxY; i += Level.stepY )
      for( int j = minX; j <= maxX; j += Level.stepX )
        if( Level.tileAt( j, i ) == 3 )
          return true;
    
    return false;
  }
}
