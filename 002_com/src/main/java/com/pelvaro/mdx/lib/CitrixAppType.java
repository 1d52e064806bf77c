package com.pelvaro.mdx.lib;

/**
 * The kinds of managed app that a store resource's MDXApplicationType property names: an app
 * wrapped with the MDX tools, an app built with the MDX SDK, or an MDX file for an app that comes
 * from a public store (MDXONLY, which carries no version code of its own).
 */
public enum CitrixAppType {
    WRAPPED,
    SDK,
    MDXONLY
}
