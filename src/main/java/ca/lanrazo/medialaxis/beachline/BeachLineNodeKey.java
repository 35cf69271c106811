package ca.lanrazo.medialaxis.beachline;

import ca.lanrazo.medialaxis.event.SiteEvent;

/**
 * Key of a beach line node: the bisector between the arc of the left site and the arc of the
 * right site. Nodes are ordered along the beach line from bottom to top.
 *
 * <p>The key holds its own copies of the sites, so inverting a site of one key (as the builder
 * does for segment sites) never changes another key or the sorted site list.
 */
public class BeachLineNodeKey {

    private final SiteEvent leftSite;
    /**
     * Not final, because rightSite(SiteEvent) replaces it when an arc vanishes.
     */
    private SiteEvent rightSite;

    /**
     * Creates the search key of a new site: both sides are the site itself.
     *
     * @param site the new site
     */
    public BeachLineNodeKey(SiteEvent site) {
        // Equal sides mark a single-site key, which NodeComparison detects by equal sorted
        // indices.
        this(site, site);
    }

    /**
     * Creates the key of the bisector between two arcs.
     *
     * @param leftSite the site of the lower arc
     * @param rightSite the site of the upper arc
     */
    public BeachLineNodeKey(SiteEvent leftSite, SiteEvent rightSite) {
        // Copies rather than references, so later inverting the caller's site leaves this key
        // unchanged.
        this.leftSite = new SiteEvent(leftSite);
        this.rightSite = new SiteEvent(rightSite);
    }

    /** Returns the site of the lower arc. */
    public SiteEvent leftSite() {
        return leftSite;
    }

    /** Returns the site of the upper arc. */
    public SiteEvent rightSite() {
        return rightSite;
    }

    /** Replaces the site of the upper arc, as done when the arc between two nodes vanishes. */
    public BeachLineNodeKey rightSite(SiteEvent site) {
        // Unlike the constructor, this keeps the given instance rather than a copy.
        this.rightSite = site;
        return this;
    }
}
