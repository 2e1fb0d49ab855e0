/*
 * Picks, from candidate file names such as "update_12.xml", the one with the highest number
 * between the last underscore and ".xml". Its name and number are available once selectLatest has
 * run.
 */
package com.velreria.update2;

public class LatestXmlSelector implements VersionSource {
    private String latestName;
    private int latestVersion;
    private String[] candidates;

    public String getLatestName() {
        return latestName;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public LatestXmlSelector(String... candidates) {
        this.candidates = candidates;
    }

    public LatestXmlSelector selectLatest(){
        latestName = "";
        latestVersion = 0;
        for (String name : candidates) {
            // Each name must contain ".xml" in some letter case, because this substring runs
            // outside the try. For example, "pkg_7.XML" yields "7".
            String temp = name.substring(name.lastIndexOf('_') + 1, name.toLowerCase().lastIndexOf(".xml"));
            int versionTemp = 0;
            try {
                versionTemp = Integer.parseInt(temp);
            } catch (Exception e) {
                continue;
            }
            // The comparison is strict: ties keep the earlier name, and a zero or negative version
            // never wins, which leaves latestName "" and latestVersion 0.
            if (versionTemp > latestVersion) {
                latestName = name;
                latestVersion = versionTemp;
            }
        }
        return this;
    }
}
