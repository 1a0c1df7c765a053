/**
 * A point on a layer's time line, in milliseconds of scene time.
 */
class Keyframe {
	/**
	 * Same clock as Scene.time; a keyframe is compared with the time that layers are updated to.
	 */
	int time;
}
