package guidance;

/**
 * Empty base type with no members of its own.
 */
public abstract class GuidanceBase {
}
