package bitmap;

import android.content.res.Resources;

import util.Preconditions;

import load.Options;

import resource.Resource;

import drawable.BitmapResources;

/**
 * A {@link ResourceTransformer} that wraps a
 * {@link android.graphics.Bitmap} resource using the given {@link Resources}.
 */
public class ResourcesTransformer implements ResourceTransformer {
  public final Resources resources;

  public ResourcesTransformer(Resources resources) {
    // A null Resources fails at construction, so transform never passes a null one on.
    this.resources = Preconditions.checkNotNull(resources);
  }

  @Override
  public Resource transform(Resource resource, Options options) {
    return BitmapResources.obtain(resources, resource);
  }
}
