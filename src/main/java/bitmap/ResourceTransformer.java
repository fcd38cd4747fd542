/*
 * Declares one operation mapping an input Resource to a new Resource, given Options.
 */
package bitmap;

import load.Options;

import resource.Resource;

/**
 * Turns one resource into another.
 */
public interface ResourceTransformer {
  Resource transform(Resource resource, Options options);
}
