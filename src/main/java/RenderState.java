/**
 * Renderer state.
 * 
 */
final public class RenderState
{
    RenderBuffer buffer;
    int count;
    int limit;
    int head;
    int tail;
    boolean active;

    /**
     * X-position of renderer
     */
    public int positionX;

    /**
     * Y position of renderer
     */
    public int positionY;

    public boolean visible;
    int widthHint;
    int heightHint;
    int flags;
    int extra;

    /**
     * Starts with its own new buffer, all counters at zero, and both active and visible set, while
     * positions and hints keep Java's default of zero.
     */
    public RenderState() {
	buffer = new RenderBuffer();
	count = 0;
	head = 0;
	tail = 0;
	limit = 0;
	active = true;
	visible = true;
    }

}
