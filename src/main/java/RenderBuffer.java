/**
 * The buffer a RenderState holds; nothing reads or writes it yet.
 */
final class RenderBuffer {
}
