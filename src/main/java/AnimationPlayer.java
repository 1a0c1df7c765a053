/*
 * Plays a frame sequence from tables held in MathUtil and draws, measures or searches its current
 * frame. setSequence looks up the per-frame durations and rewinds. advance moves a time cursor
 * forward or backward through them, stepping frameIndex and wrapping or stopping at the end.
 * drawFrames walks the modules and parts of the frame at frameIndex and hands each part, with its
 * position, to drawPart, whose mode bits choose whether it is drawn, tested against hitBox,
 * searched for a tag or added to bounds. Painting hands the Graphics over through a static field
 * that is set only for the length of the pass.
 */
import javax.microedition.lcdui.Graphics;

/**
 * animationSet and variant select the tables in MathUtil, and sequence the played sequence. Times
 * are sums of per-frame durations.
 */
public final class AnimationPlayer {
    int animationSet;
    int variant;
    int sequence;
    /**
     * Transform bits applied to every part: 2 mirrors x, 1 mirrors y and 4 swaps the axes.
     */
    private int flags;
    int offsetX;
    int offsetY;
    boolean solid;
    int[] frameLengths;
    private boolean looping;
    /**
     * Play direction, 1 forward and -1 backward, once setSequence has run.
     */
    private int direction;
    /**
     * The play position in sequence time; previousTime and frameEnd bound the current frame, and
     * frameEnd is the edge that is reached next in the play direction.
     */
    private int currentTime;
    private int previousTime;
    private int frameEnd;
    private int frameCount;
    private int frameIndex;
    private int totalLength;
    public boolean finished;
    /**
     * After a bounds pass this holds min x, min y, max x and max y relative to the offset, then
     * width and height.
     */
    public int[] bounds;
    public int[] activeBounds;
    public boolean dirty;
    public boolean visible;
    private static Graphics paintGraphics;
    /**
     * Shared hit-test rectangle as x, y, width and height; index 4 receives the id of the last
     * overlapping part.
     */
    private static int[] hitBox = new int[5];

    public AnimationPlayer() {
        this(0, 0);
    }

    private AnimationPlayer(final int animationSet, final int variant) {
        this.finished = false;
        this.dirty = false;
        this.bounds = new int[6];
        this.activeBounds = this.bounds;
        this.visible = true;
        this.setAnimation(animationSet, variant);
    }

    public final void setAnimation(final int animationSet, final int variant) {
        this.animationSet = animationSet;
        this.variant = variant;
    }

    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void playSequence(final int sequence) {
        this.setSequence(sequence, this.looping, this.flags);
    }

    public final void restart() {
        this.setSequence(0, true, this.flags);
    }

    public final void setSequence(final int sequence, final boolean looping, final int flags) {
        this.sequence = sequence;
        this.frameLengths = MathUtil.frameDurations[this.animationSet][this.sequence];
        this.frameCount = this.frameLengths.length;
        this.totalLength = 0;
        for (int i = 0; i < this.frameCount; ++i) {
            this.totalLength += this.frameLengths[i];
        }
        this.looping = looping;
        // Rewinds to frame 0 at time 0, going forward whatever the previous direction was.
        this.startAt(1);
        this.flags = flags;
    }

    public final boolean advance(final int time) {
        // A play already resting at its end, or a zero step, only sets finished and reports that
        // no end was reached.
        if (this.isFinished() || time == 0) {
            this.finished = true;
            return false;
        }
        // Backward play moves the cursor down. Each pass of the loop crosses one frame edge, so a
        // step longer than several frames walks through all of them.
        this.currentTime += this.direction * time;
        while ((this.direction > 0 && this.currentTime >= this.frameEnd) || (this.direction < 0 && this.currentTime <= this.frameEnd)) {
            if (this.frameIndex == ((this.direction > 0) ? (this.frameCount - 1) : 0)) {
                if (this.looping) {
                    // The wrap keeps the overshoot: with lengths {100, 150} and the cursor at 200
                    // in frame 1, advance(100) gives 300, minus 250 leaves 50, and resetIndex puts
                    // the play back in frame 0.
                    this.currentTime -= this.direction * this.totalLength;
                    this.resetIndex(this.direction);
                }
                else {
                    // A non-looping play clamps to the end edge, which makes isFinished true, and
                    // returns true only on this call.
                    this.currentTime = ((this.direction > 0) ? this.totalLength : 0);
                    return true;
                }
            }
            else {
                this.frameIndex += this.direction;
                this.previousTime = this.frameEnd;
                this.frameEnd += this.direction * this.frameLengths[this.frameIndex];
            }
        }
        // finished is set after each advance and is cleared by drawPart when it runs to its end in
        // any mode but 4.
        this.finished = true;
        return false;
    }

    /**
     * count must not exceed the frame count; frames are counted from frame 0 whatever the
     * direction.
     */
    public final int sumFramesBefore(final int count) {
        int sum = 0;
        for (int i = 0; i < count; ++i) {
            sum += this.frameLengths[i];
        }
        return sum;
    }

    public final void paint(final Graphics paintGraphics) {
        // drawPart reads the Graphics from this static, which is cleared again once the pass is
        // over.
        AnimationPlayer.paintGraphics = paintGraphics;
        this.drawFrames(1);
        AnimationPlayer.paintGraphics = null;
    }

    public final void paintBounds(final Graphics paintGraphics, final boolean withBounds) {
        if (!withBounds) {
            AnimationPlayer.paintGraphics = paintGraphics;
            this.drawFrames(1);
            AnimationPlayer.paintGraphics = null;
            return;
        }
        // Starting at the extremes lets the first part drawn set each edge.
        this.bounds[0] = Integer.MAX_VALUE;
        this.bounds[1] = Integer.MAX_VALUE;
        this.bounds[2] = Integer.MIN_VALUE;
        this.bounds[3] = Integer.MIN_VALUE;
        AnimationPlayer.paintGraphics = paintGraphics;
        // Mode 5 draws and grows bounds in one pass.
        this.drawFrames(5);
        AnimationPlayer.paintGraphics = null;
        this.bounds[0] -= this.offsetX;
        this.bounds[1] -= this.offsetY;
        this.bounds[2] -= this.offsetX;
        this.bounds[3] -= this.offsetY;
        // Unlike computeBounds, width and height here count both edge pixels: min 10 and max 29
        // give 20.
        this.bounds[4] = this.bounds[2] - this.bounds[0] + 1;
        this.bounds[5] = this.bounds[3] - this.bounds[1] + 1;
    }

    public final void paintAt(final Graphics graphics, final int dx, final int dy) {
        // The offset is shifted only for this paint and then restored, so dx and dy do not pile
        // up.
        this.offsetX += dx;
        this.offsetY += dy;
        this.paint(graphics);
        this.offsetX -= dx;
        this.offsetY -= dy;
    }

    public final void computeBounds() {
        this.bounds[0] = Integer.MAX_VALUE;
        this.bounds[1] = Integer.MAX_VALUE;
        this.bounds[2] = Integer.MIN_VALUE;
        this.bounds[3] = Integer.MIN_VALUE;
        // Mode 4 neither draws nor uses paintGraphics, and it leaves finished as it was.
        this.drawFrames(4);
        this.bounds[0] -= this.offsetX;
        this.bounds[1] -= this.offsetY;
        this.bounds[2] -= this.offsetX;
        this.bounds[3] -= this.offsetY;
        this.bounds[4] = this.bounds[2] - this.bounds[0];
        this.bounds[5] = this.bounds[3] - this.bounds[1];
    }

    public final boolean hitTest() {
        // Searches the current frame for a rectangle tagged MathUtil.searchTag; on success foundX,
        // foundY, foundWidth and foundHeight in MathUtil hold it, relative to the offset.
        MathUtil.tagFound = false;
        this.drawFrames(8);
        return MathUtil.tagFound;
    }

    public final void setLooping(final boolean looping) {
        this.looping = looping;
    }

    public final void resetBounds() {
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = 0;
        this.bounds[3] = 0;
        this.bounds[4] = 0;
        this.bounds[5] = 0;
        // Bounds are zeroed, activeBounds points back at bounds, and the play rewinds in its
        // current direction.
        this.activeBounds = this.bounds;
        this.startAt(this.direction);
    }

    /**
     * Turns the play around where it stands: the current frame's end becomes its start.
     */
    public final void reverse() {
        // Example: going forward in a frame from 100 to 250 with the cursor at 180, afterwards
        // frameEnd is 100 and direction is -1, so the next backward step crosses an edge only at
        // 100.
        final int swap = this.previousTime;
        this.previousTime = this.frameEnd;
        this.frameEnd = swap;
        this.direction = -this.direction;
    }

    public final void skipFrames(final int frame) {
        this.startAt(this.direction);
        int i = 0;
        int time = 0;
        // The loop sums the lengths of the frames from the starting frame up to the target, in
        // play direction. Going backward over four frames to frame 1, it sums lengths[3] and
        // lengths[2], which leaves the cursor on frame 1's upper edge.
        final int firstIndex = (this.direction > 0) ? 0 : (this.frameCount - 1);
        while (i < this.direction * (frame - firstIndex)) {
            time += this.frameLengths[this.direction * (i - firstIndex)];
            ++i;
        }
        this.advance(time);
    }

    public final boolean isFinished() {
        // True only for a non-looping play that sits exactly on the far edge of the final frame in
        // its direction.
        return !this.looping && this.frameIndex == ((this.direction > 0) ? (this.frameCount - 1) : 0) && this.currentTime == this.frameEnd;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final int getLength() {
        return this.totalLength;
    }

    public final void setLength(final int totalLength) {
        // Changes the wrap and clamp distance used by advance and resetIndex but leaves
        // frameLengths as they are.
        this.totalLength = totalLength;
    }

    // Mode bits: 1 draws, 2 tests against hitBox, 4 grows bounds, 8 looks for the searched tag
    private void drawFrames(final int mode) {
        final short frameId = MathUtil.sequenceFrames[this.animationSet][this.sequence][this.frameIndex];
        final short[] modules = MathUtil.frameModules[this.animationSet][frameId];
        final int[] moduleOffsets = MathUtil.frameModuleOffsets[this.animationSet][frameId];
        short[] replacements = null;
        byte table;
        // variantIndices gives -1 when the variant has no replacement table; table keeps that
        // value for the per-module branch below.
        if ((table = MathUtil.variantIndices[this.animationSet][this.variant]) != -1) {
            replacements = MathUtil.variantParts[table];
        }
        final byte[] partCounts = MathUtil.modulePartCounts[this.animationSet];
        final short[][] moduleParts = MathUtil.moduleParts[this.animationSet];
        final int[][] modulePartOffsets = MathUtil.modulePartOffsets[this.animationSet];
        // Modules, and the parts inside them, are walked from last to first, so index 0 is drawn
        // last and ends up on top.
        for (int i = MathUtil.frameModuleCounts[this.animationSet][frameId] - 1; i >= 0; --i) {
            final short module = modules[i];
            final int moduleOffset = moduleOffsets[i];
            // Offsets pack x into the high 16 bits and y into the low 16, both signed: 0x0005FFFE
            // gives x 5 and y -2.
            final int moduleX = moduleOffset >> 16;
            final short moduleY = (short) moduleOffset;
            final short[] parts = moduleParts[module];
            final int[] partOffsets = modulePartOffsets[module];
            if (table == -1) {
                for (int j = partCounts[module] - 1; j >= 0; --j) {
                    final short part = parts[j];
                    final int partOffset = partOffsets[j];
                    final int x = moduleX + (partOffset >> 16);
                    final int y = moduleY + (short) partOffset;
                    if (MathUtil.recordLastPart) {
                        MathUtil.lastPartX = x;
                    }
                    this.drawPart(mode, part, x, y);
                }
            }
            else {
                final byte count = partCounts[module];
                // Replacement part ids follow the base ids, one block per variant
                final int variantBase = count * this.variant;
                for (int j = count - 1; j >= 0; --j) {
                    final short part = parts[j];
                    final int partOffset = partOffsets[j];
                    final int x = moduleX + (partOffset >> 16);
                    final int y = moduleY + (short) partOffset;
                    final short replacement;
                    // -1 keeps the base part, and any other value indexes the replacement table:
                    // with 3 parts and variant 2 the entries are parts[6] to parts[8].
                    if ((replacement = parts[variantBase + j]) == -1) {
                        this.drawPart(mode, part, x, y);
                    }
                    else {
                        this.drawPart(mode, replacements[replacement], x, y);
                    }
                }
            }
        }
    }

    // Part ids from 1315 on are plain rectangles, lower ids are images
    private void drawPart(final int mode, final int part, int x, int y) {
        final boolean isImage = MathUtil.isImagePart(part);
        int width;
        int height;
        if (isImage) {
            final MathUtil image = MathUtil.getImage(part, false);
            // Part transform bit 4 swaps the image's sides for layout.
            if ((MathUtil.getPartTransform(part) & 0x4) == 0x0) {
                width = image.getWidth();
                height = image.getHeight();
            }
            else {
                width = image.getHeight();
                height = image.getWidth();
            }
        }
        else {
            width = MathUtil.rectWidths[part - 1315];
            height = MathUtil.rectHeights[part - 1315];
        }
        if (MathUtil.recordLastPart) {
            MathUtil.lastPartWidth = width;
        }
        // Mirroring is about the player's origin: a part spanning x 10 to 30 ends up at -30 to
        // -10.
        if ((this.flags & 0x2) != 0x0) {
            x = -(x + width);
        }
        if ((this.flags & 0x1) != 0x0) {
            y = -(y + height);
        }
        if ((this.flags & 0x4) != 0x0) {
            int swap = x;
            x = y;
            y = swap;
            swap = width;
            width = height;
            height = swap;
        }
        // Coordinates become absolute only after the transform.
        final int drawX = x + this.offsetX;
        final int drawY = y + this.offsetY;
        // Drawing, hit testing and tag search exclude one another, with drawing first; the bounds
        // bit below combines with any of them.
        if ((mode & 0x1) > 0) {
            if (isImage) {
                MathUtil.getImage(part, false).draw(AnimationPlayer.paintGraphics, drawX, drawY, MathUtil.combineTransform(this.flags, MathUtil.getPartTransform(part)));
            }
            else {
                final int color;
                // A rectangle with colour -1 draws nothing but still counts for hits, tags and
                // bounds.
                if ((color = MathUtil.rectColors[part - 1315]) != -1) {
                    AnimationPlayer.paintGraphics.setColor(color);
                    AnimationPlayer.paintGraphics.fillRect(drawX, drawY, width, height);
                }
            }
        }
        else if ((mode & 0x2) > 0) {
            // With solid set, only collidable parts can hit. The overlap test uses strict edges,
            // so rectangles that only touch do not hit.
            if (!this.solid || MathUtil.isCollidable(part)) {
                final int hitX = AnimationPlayer.hitBox[0];
                final int hitY = AnimationPlayer.hitBox[1];
                final int hitWidth = AnimationPlayer.hitBox[2];
                final int hitHeight = AnimationPlayer.hitBox[3];
                if (hitX + hitWidth > drawX && hitX < drawX + width && hitY + hitHeight > drawY && hitY < drawY + height) {
                    AnimationPlayer.hitBox[4] = part;
                }
            }
        }
        else if ((mode & 0x8) > 0) {
            final int color = (part >= 1315) ? MathUtil.rectColors[part - 1315] : 0;
            // Only rectangles carry tags.
            if (part >= 1315 && (!this.solid || color == -1) && MathUtil.searchTag == MathUtil.rectTags[part - 1315]) {
                MathUtil.foundX = drawX - this.offsetX;
                MathUtil.foundY = drawY - this.offsetY;
                MathUtil.foundWidth = width;
                MathUtil.foundHeight = height;
                MathUtil.tagFound = true;
                return;
            }
        }
        if ((mode & 0x4) > 0) {
            this.bounds[0] = ((drawX < this.bounds[0]) ? drawX : this.bounds[0]);
            this.bounds[2] = ((drawX + width < this.bounds[2]) ? this.bounds[2] : (drawX + width));
            this.bounds[1] = ((drawY < this.bounds[1]) ? drawY : this.bounds[1]);
            this.bounds[3] = ((drawY + height < this.bounds[3]) ? this.bounds[3] : (drawY + height));
        }
        if (mode != 4) {
            this.finished = false;
        }
    }

    private void startAt(final int direction) {
        this.resetIndex(direction);
        // The cursor starts at the entry edge, which is 0 going forward and totalLength going
        // backward.
        this.currentTime = this.previousTime;
        this.direction = direction;
    }

    private void resetIndex(final int direction) {
        // Any direction other than 1 is treated as backward; frameLengths must hold at least one
        // frame.
        if (direction == 1) {
            this.frameIndex = 0;
            this.previousTime = 0;
            this.frameEnd = this.frameLengths[0];
        }
        else {
            this.frameIndex = this.frameCount - 1;
            this.previousTime = this.totalLength;
            this.frameEnd = this.totalLength - this.frameLengths[this.frameCount - 1];
        }
    }
}
