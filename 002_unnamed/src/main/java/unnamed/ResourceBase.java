package unnamed;

/**
 * Common base of the objects read from the resource bundle (ArchiveEntry, Element).
 */
public abstract class ResourceBase {
}
