/*
 * Drives level objects through their lifetime: spawn takes a pooled sprite and setup resets it, or
 * loadState restores it from saved bytes, and then update runs the per-kind behaviour each tick.
 * Most kinds react only when isNear reports the player held in target. Pickups change the player's
 * health or counters and release their slot. Kinds 28 and 30 count down the shared timer. Kinds 11
 * and 24 keep triggered current, which makes isActive report false.
 */
package game;

public final class GameObject extends Sprite
{
  /**
   * Set by checkTarget while the target is near. While it is true, isActive returns false.
   */
  public boolean triggered;
  /**
   * Kind 31 reads it from data[7] and passes it to focusOnSlot. Kind 28 uses it to clear
   * GameLevel.triggered[slot] when its timer runs out.
   */
  public int slot;
  Player target;
  
  public GameObject( int id, SpriteLoader loader )
  {
    super( id, loader );
  }
  
  /**
   * Sprites come back from obtainSprite reused, so every motion, timing and flag field is reset
   * here to clear state left by the previous object.
   */
  public final void setup( int type, int x, int y )
  {
    setType( type, 0 );
    frame = Sprite.frameTable[ kind ];
    
    posX = x;
    posY = y;
    deltaX = 0;
    deltaY = 0;
    speedX = 0;
    speedY = 0;
    offsetX = 0;
    offsetY = 0;
    age = 0;
    wait = 0;
    alive = true;
    hitTimer = 0;
    anim = 2;
    flipped = false;
    
    triggered = false;
    // Kind 28 starts at 20 and is killed when update takes timer below zero, which happens on the
    // 21st update.
    if( kind == 13 )
    {
      if( variant == 2 )
        frame = 8;
    }
    else if( kind == 28 )
      timer = 20;
    
    target = Game.getPlayer();
  }
  
  protected final boolean loadState( byte[] data )
  {
    // The target reference and triggered are not restored with the other fields, so they are set
    // again here before the per-kind setup.
    super.loadState( data );
    
    target = Game.getPlayer();
    triggered = false;
    switch( kind )
    {
      case 8:
        anim = 4;
      break;
      case 9:
        if( variant == 0 )
          anim = 3;
        else
          anim = 4;
        flipped = true;
      break;
      case 11:
        stretch( data[ 7 ] );
        // Checks nearness right away, so triggered is correct even before the first update.
        checkTarget();
      break;
      case 24:
        checkTarget();
      break;
      case 31:
        slot = data[ 7 ];
      break;
    }
        
    return true;
  }
  
  // Widens the bounding box to the right, left or both sides by multiples of its width
  public final void stretch( int mode )
  {
    // Example: with left -8 and right 8, delta is 16. Mode 3 gives -24..24 and mode 4 gives
    // -8..40. Any other mode leaves the box unchanged.
    int delta = right - left;
    if( mode == 1 )
      right += delta;
    else if( mode == 2 )
      left -= delta;
    else if( mode == 3 )
    {
      right += delta;
      left -= delta;
    }
    else if( mode == 4 )
      right += ( delta << 1 );
    else if( mode == 5 )
      left -= ( delta << 1 );
  }
  
  /**
   * The anim and spr parameters are not used. Kind 9, variant 0, leaves a projectile from pool id
   * 10 at its position before it is destroyed.
   */
  public final void onFrameEnd( int anim, Sprite spr )
  {
    if( kind == 8 )
      destroy();
    else if( kind == 9 )
    {
      if( variant == 0 )
        Projectile.spawn( 10, 0, posX, posY, 0, 0, 0, 0, true );
      destroy();
    }
  }
  
  /**
   * Returns null when the level has no free sprite for this id, so callers must check the result.
   */
  public static final GameObject spawn( int id, int type, int x, int y )
  {
    GameObject spr = ( GameObject )GameLevel.getInstance().obtainSprite( id, -1 );
    if( spr != null )
      spr.setup( type, x, y );
    return spr;
  }
  
  public final void checkTarget()
  {
    if( isNear( target ) )
      triggered = true;
    else
      triggered = false;
  }
  
  public final void update()
  {
    switch( kind )
    {
      case 8:
        if( isNear( target ) )
        {
          Projectile.spawn( 10, 0, posX, posY, 0, 0, 0, 0, true );
          Game.releaseSlot( slotIndex );
        }
      break;
      case 11:
      case 24:
        checkTarget();
      break;
      case 13:
        if( phase == 1 && Game.mode != 3 )
          flip();
        if( isExpired() )
          kill();
      break;
      case 14:
        // Variant 0 adds 10 but caps the result at 20, so 15 becomes 20.
        if( isNear( target ) )
        {
          Game.dirty = true;
          if( variant == 0 )
            target.health = Math.min( target.health + 10, 20 );
          else if( variant == 1 )
            target.health = 20;
          else if( variant == 2 )
          {
            target.resetCounters();
            target.computeCapacity();
          }
          Game.releaseSlot( slotIndex );
        }
      break;
      case 17:
        if( isExpired() )
          kill();
      break;
      case 28:
        timer--;
        if( timer < 0 )
        {
          GameLevel.triggered[ slot ] = false;
          kill();
        }
      break;
      case 30:
        timer--;
        if( variant == 0 )
        {
          if( timer < 0 )
            Keys.sceneId = 13;
        }
        else if( timer < 0 )
        {
          if( isNear( target ) )
          {
            // If sprite 31 is not loaded or the player is paused, this resets the player.
            // Otherwise it sets the game mode fields and rearms the timer at 100 ticks.
            if( SpriteLoader.sprites[ 31 ] == null || target.paused )
            {
              target.reset();
              setType( 0, 0 );
              timer = 35;
              GameLevel.getInstance().state = 4;
            }
            else
            {
              Game.mode = 1;
              Game.counter = 5;
              Game.delay = 20;
              timer = 100;
            }
          }
        }
      break;
      case 31:
        if( isNear( target ) )
        {
          GameLevel.getInstance().focusOnSlot( slot );
          target.paused = true;
          Game.releaseSlot( slotIndex );
        }
      break;
    }
  }
  
  public final boolean isActive()
  {
    if( triggered )
      return false;
    return super.isActive();
  }
}
