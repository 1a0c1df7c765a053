/**
 * The keyframe that the actor and text layers read; each layer uses only its own fields.
 */
final class TextKeyframe extends Keyframe {
	/**
	 * Position at this keyframe; the test scene moves an actor from x 30 to 146.
	 */
	int x;
	int y;
	int id;
	int variant;
	int sequence;
	int startFrame;
	int visibleChars;
	int textId;
	boolean loop;
	boolean visible;
	boolean mirrored;
}
