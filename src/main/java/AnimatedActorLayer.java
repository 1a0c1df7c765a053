/*
 * Plays one animated actor on a scene from keyframes read from a stream. load reads them after the
 * base layer data, and reset loads the animation tables each keyframe names. On every tick, update
 * takes the keyframes around the current time, places the single AnimationPlayer between their
 * positions and rebuilds its sequence and play time from scratch, and paint draws it. The player
 * stays hidden while the scene is inactive or the current keyframe is invisible.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class AnimatedActorLayer extends Layer {
	private AnimationPlayer animator;
	private TextKeyframe[] actors;

	AnimatedActorLayer() {
		this.animator = new AnimationPlayer();
	}

	@Override
	public final void load(final Scene scene, final DataInputStream dataInputStream) throws IOException {
		super.load(scene, dataInputStream);
		this.actors = new TextKeyframe[dataInputStream.readShort()];
		for (int i = 0; i < this.actors.length; ++i) {
			(this.actors[i] = new TextKeyframe()).time = dataInputStream.readInt();
			this.actors[i].x = dataInputStream.readShort();
			this.actors[i].y = dataInputStream.readShort();
			this.actors[i].id = dataInputStream.readByte();
			this.actors[i].variant = dataInputStream.readByte();
			this.actors[i].sequence = dataInputStream.readByte();
			this.actors[i].startFrame = dataInputStream.readUnsignedByte();
			// Read only to step past it, like the int at the end of each record.
			dataInputStream.readUnsignedShort();
			this.actors[i].loop = (dataInputStream.readUnsignedByte() != 0);
			this.actors[i].visible = (dataInputStream.readUnsignedByte() != 0);
			this.actors[i].mirrored = (dataInputStream.readUnsignedByte() != 0);
			dataInputStream.readInt();
		}
		// Stays hidden until update meets a visible keyframe.
		this.animator.visible = false;
	}

	@Override
	public final void reset() {
		for (int i = 0; i < this.actors.length; ++i) {
			MathUtil.loadAnimation(this.actors[i].id, this.actors[i].variant);
		}
	}

	@Override
	public final void update(final int currentTime) {
		if (!this.scene.active) {
			this.animator.visible = false;
			return;
		}
		findSurrounding(currentTime, this.actors);
		// prev and next are static fields of Layer, so they are read right after findSurrounding.
		final TextKeyframe keyframe = (TextKeyframe)Layer.prev;
		final TextKeyframe nextKeyframe = (TextKeyframe)Layer.next;
		if (keyframe != null && keyframe.visible) {
			this.animator.visible = true;
			final int progress = getProgress(currentTime, keyframe, nextKeyframe);
			// Positions in 22.10 fixed point
			final int fromX = keyframe.x << 10;
			final int fromY = keyframe.y << 10;
			final int toX = nextKeyframe.x << 10;
			final int toY = nextKeyframe.y << 10;
			final int x = MathUtil.interpolate(fromX, toX, progress);
			final int y = MathUtil.interpolate(fromY, toY, progress);
			this.animator.setOffset(this.scene.x + (x >> 10), this.scene.y + (y >> 10));
			this.animator.animationSet = keyframe.id;
			this.animator.variant = keyframe.variant;
			// Flag 2 mirrors every part's position horizontally about the player's offset.
			this.animator.setSequence(keyframe.sequence, keyframe.loop, (keyframe.mirrored ? 2 : 0));
			this.animator.resetBounds();
			this.animator.setLooping(keyframe.loop);
			// Time into the keyframe plus the lengths of the frames before startFrame: with frames
			// {100, 150, 200} and startFrame 2 the play starts 250 in, at the beginning of frame
			// 2.
			final int elapsed = this.scene.time - keyframe.time + this.animator.sumFramesBefore(keyframe.startFrame);
			this.animator.advance(elapsed);
		}
		else if (this.animator.visible) {
			this.animator.visible = false;
			return;
		}
	}

	@Override
	public final void paint(final Graphics graphics, final int dx, final int dy) {
		if (this.animator.visible) {
			this.animator.paintAt(graphics, dx, dy);
		}
	}
}
