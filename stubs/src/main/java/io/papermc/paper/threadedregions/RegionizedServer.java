// Stand-in for Folia: the class by which plug-ins know they run on Folia. It ships alone in
// standin-folia.jar, so the stand-in server is Folia only when that jar is on its class path.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {}
