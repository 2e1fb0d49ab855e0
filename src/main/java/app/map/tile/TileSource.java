/*
 * Describes one tile source: its name, display label, url and tile grid, plus an optional path,
 * url template and attribution, enabled and selected flags, and the settings of a point-query
 * service. The constructors set the core fields, and the setters fill in the rest afterwards.
 */
package app.map.tile;

/**
 * 地图资源
 */
public class TileSource {

    private enum TileSourceType {
        TileSourceWeb,
        TileSourceIdx,
        TileSourceZti,
    }

    public String name;

    public String label;

    public TileMatrix grid;

    public String path;

    private String url;

    private String urlTemplate;

    private String attribution;

    /**
     * Starts true; only the constructor that takes isEnabled changes it.
     */
    private boolean enabled = true;


    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected = false;

    public TileSource(String name, String url, TileMatrix grid, String label, int minZoom) {
        this.name = name;
        this.url = url;
        this.label = label;
        this.grid = grid;
    }

    public void setMinZoom(int minZoom) {
    }

    public void setDescription(String description) {
    }

    public String getLabel() {
        return label;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public TileMatrix getGrid() {
        return grid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public TileSource(String name, String url, TileMatrix grid, String label, int minZoom, boolean isEnabled) {
        this.name = name;
        this.url = url;
        this.label = label;
        this.grid = grid;
        this.enabled = isEnabled;
    }

    public TileSource(String name, String url) {
        TileSourceType sourceType;
        this.name = name;
        this.url = url;
        // Without a separate label, the url serves as one, so label-based lookups still have a
        // value to compare.
        this.label = url;
        if (url.toUpperCase().contains(".IDX")) {
            sourceType = TileSourceType.TileSourceIdx;
        } else if (url.toUpperCase().contains(".ZTI")) {
            sourceType = TileSourceType.TileSourceIdx;
        }

    }

    // 点查服务配置：图层对应的表、表结构接口、点查接口、是否鉴权服务及图层号
    private String tableName = "";
    /**
     * Each of these fields defaults to an empty string, and authService to false, until
     * setQueryService overwrites all five at once.
     */
    private String metadataUrl = "";
    private String queryUrl = "";
    private boolean authService;
    private String layerId = "";

    public void setQueryService(String tableName, String metadataUrl, String queryUrl, boolean authService, String layerId) {
        this.tableName = tableName;
        this.metadataUrl = metadataUrl;
        this.queryUrl = queryUrl;
        this.authService = authService;
        this.layerId = layerId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public boolean isAuthService() {
        return authService;
    }

    public String getLayerId() {
        return layerId;
    }
}
