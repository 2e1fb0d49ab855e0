/*
 * Holds a map project: ordered layer configurations, background data sources and view settings
 * such as scale, centre, coordinate system and transparency. ProjectWriter writes a project onto
 * an existing XML document, putting the settings as attributes on the root and appending one Layer
 * element per layer and one BackgroundLayers element per background source. ProjectReader reverses
 * this from a root node, handling child elements by tag name. clone and copyInto give copies whose
 * lists hold cloned entries, and refreshLayers updates each layer's geometry type from a data
 * source.
 */
package app.mapzone.document;

import app.gis.layer.Layer;
import app.layer.config.DataSource;
import app.layer.config.LayerConfig;
import app.layer.util.MapError;
import app.layer.util.XmlUtils;

import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Project implements Cloneable
{    
    /**
     * Defaults to "1.0", but ProjectReader overwrites it with the root's version attribute, or
     * with an empty string when that attribute is missing.
     */
    String version = "1.0";      
    /**
     * Order matters: writeLayers emits Layer elements in this order, and readLayers appends them
     * in document order.
     */
    List<LayerConfig> layers = new ArrayList<LayerConfig> ();
    List<app.layer.config.DataSource> backgroundLayers = new ArrayList<app.layer.config.DataSource>();
    
    String name;
    
    /**
     * filePath and note are neither written by ProjectWriter nor read by ProjectReader.
     */
    private String filePath;
    
    private String note;
    /** 创建该项目的坐标系*/
    int srid;      
    // 比例尺
    double mapScale = 0;
    // x中间坐标
    double centerX = 0; 
    //y中间坐标
    double centerY = 0;    
    
    //map transparent
    boolean mapTransparent = false;
    
    //uid
    String uid = "";

    public void clearLayers()
    {
        layers.clear ();
    }
    
    public double getCenterX()
    {
        return this.centerX;
    }
    
    public double getCenterY()
    {
        return this.centerY;
    }
    
    /**
     * Returns the live list, so changes made by the caller alter this project directly.
     */
    public List<LayerConfig> getLayers() { return layers; }

    /**
     * @return 图层使用的数据源（去掉重复的数据文件）
     */
    public List<app.layer.config.DataSourceConfig> getDataSources() {
        List<app.layer.config.DataSourceConfig> list = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (LayerConfig layer : layers) {
            app.layer.config.DataSourceConfig ds = layer.getDataSource();
            // contains compares file names with equals, so the first layer using each file
            // supplies its data source. For example, layers on f1, f1 and f2 yield two entries,
            // taken from the first and third layers. Layers without a data source are skipped.
            if (ds != null && !files.contains(ds.getFile())) {
                files.add(ds.getFile());
                list.add(ds);
            }
        }
        return list;
    }
    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }
    
    public double getMapScale()
    {
        return mapScale;
    }
    
    public String getName()
    {
        return name;
    }

    public int getSrid()
    {
        return srid;
    }

	public List<app.layer.config.DataSource> getBackgroundLayers() {
		return backgroundLayers;
	}
	
	public String getUid(){
		return uid;
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public String getNote(){
		return note;
	}
    
    public LayerConfig findLayerIgnoreCase(String name)
    {
        for (LayerConfig lc : this.layers)
        {
            // Throws NullPointerException if a layer's getName() returns null.
            if (lc.getName ().equalsIgnoreCase (name))
                return lc;
        }
        return null;
    }
    
    /**
     * Case-sensitive counterpart of findLayerIgnoreCase; returns the first match in layer order,
     * or null when none matches.
     */
    public LayerConfig findLayer(String name)
    {
        for (LayerConfig lc : this.layers)
        {
            if (lc.getName ().equals (name))
                return lc;
        }
        return null;
    }

	/**
	 * Returns the first background source whose name matches case-insensitively, or null.
	 */
	public app.layer.config.DataSource findBackgroundLayer(String name)
	{
		for (app.layer.config.DataSource ds: this.backgroundLayers)
		{
			if (ds.getName().equalsIgnoreCase(name))
			{
				return ds;
			}
		}
		return null;
	}

	@Override
	public Project clone()
	{
		Project res = null;
		try{
			// super.clone makes a shallow copy that shares both lists; copyInto then replaces them
			// with new lists of cloned entries. If super.clone fails, res stays null and copyInto
			// makes its own shallow clone.
			res = (Project)super.clone();
		}catch (CloneNotSupportedException e){
			MapControl.logException(e);
		}
		return this.copyInto(res);
	}

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isMapTransparent()
    {
        return mapTransparent;
    }
    
    public void setNote(String note)
    {
    	this.note = note;
    }
    
    public void setCenterX(double centerX)
    {
        this.centerX = centerX;
    }

    public void setCenterY(double centerY)
    {
        this.centerY = centerY;
    }

    public void setMapScale(double mapScale)
    {
        this.mapScale = mapScale;
    }

    public void setMapTransparent(boolean mapTransparent)
    {
        this.mapTransparent = mapTransparent;
    }
        
    public void setSrid(int srid)
    {
    	this.srid = srid;
    }
    
    /**
     * Overwrites only the scale, the centre and the two lists of prj; its name, srid, uid, note,
     * path and transparency keep their values. A null prj is replaced by a shallow clone of this
     * project. On CloneNotSupportedException the exception is logged and prj is returned as
     * passed.
     */
    public Project copyInto(Project prj)
    {
    	try{
        Project result = prj;        
        
        if ( result == null )
            result = (Project)super.clone();
        result.setMapScale(mapScale);
        result.setCenterX(centerX);
        result.setCenterY(centerY);
        
        // Each list is rebuilt from cloned entries, so adding or removing entries in the copy's
        // lists does not touch this project's lists.
        if (layers != null)
        {
        	result.layers = new ArrayList<LayerConfig>();
        	for(LayerConfig layer : layers)
        	{        		
        		result.layers.add(layer.clone());
        	}
        }
        
        if (backgroundLayers != null)
        {
        	result.backgroundLayers = new ArrayList<app.layer.config.DataSource>();
        	for(app.layer.config.DataSource backgroundLayer : backgroundLayers)
        	{
        		result.backgroundLayers.add(backgroundLayer.clone());
        	}
        }
        
        return result; 
    	}catch(CloneNotSupportedException e){
    		MapControl.logException(e);
    	}
    	return prj;
    }

	/**
	 * Looks up each layer by its table name, not its display name; a layer with no match keeps its
	 * current geometry type.
	 */
	public void refreshLayers(app.gis.layer.DataSource ds) {
		
		MzLog.logDebug("");
		for(LayerConfig layerConfig : layers)
		{
			Layer layer = ds.getLayerByName(layerConfig.getTableName());
			if(layer != null)
			{
                layerConfig.setGeometryType(layer.getGeometryType());
			}
		}
	}
    
    /**
     * Holds a reference to the project, not a copy, so write reflects the project's fields at the
     * time of the call.
     */
    public static class ProjectWriter
    {        
        private Project project;
        public ProjectWriter(Project project)
        {            
            this.project = project;
        }

        private void writeLayers(Element parent)
        {
            for(LayerConfig layerConfig : project.layers)
            {
                Element element = parent.getOwnerDocument ().createElement ("Layer");
                new LayerConfig.LayerConfigWriter (layerConfig).write (element);
                parent.appendChild (element);
            }
        }
        
        private void writeProperties(Element parent)
        {
            // Numbers are written with Java's default string conversion; for example, a scale of 0
            // becomes "0.0", which Double.parseDouble in ProjectReader reads back.
            XmlUtils.setAttribute(parent, "name", project.name);
            XmlUtils.setAttribute(parent, "srid", project.srid + "");
            XmlUtils.setAttribute(parent, "version", project.version);            
            XmlUtils.setAttribute(parent, "mapscale", project.mapScale + "");
            XmlUtils.setAttribute(parent, "centerx", project.centerX + "");
            XmlUtils.setAttribute(parent, "centery", project.centerY + "");
            XmlUtils.setAttribute(parent, "uid", project.uid);
            XmlUtils.setAttribute(parent, "maptransparent", project.mapTransparent+"");
        }
        
		/**
		 * doc must already have a document element. Properties go onto that root first, then Layer
		 * elements, then BackgroundLayers elements, which fixes the child order that readers see.
		 */
		public void write(Document doc) 
		{
			 Element root = doc.getDocumentElement();
		     writeProperties(root);
		     writeLayers(root);
		     writeBackgroundLayers(root);
		}

		private void writeBackgroundLayers(Element parent) {
			for(app.layer.config.DataSource ds : project.backgroundLayers)
			{
				
				// Each background source gets its own element named BackgroundLayers; readLayers
				// parses each such element into a list and adds all of it.
				Element element = parent.getOwnerDocument ().createElement ("BackgroundLayers");
				DataSource.DataSourceWriter writer = new DataSource.DataSourceWriter(ds);
				writer.fillElement(element);
				parent.appendChild(element);
			}
			
		}

    }
    
    /**
     * getStatus reports the layer reader's error after read returns null because of a failed
     * layer; otherwise it stays MapError.DEFAULT.
     */
    public static class ProjectReader
    {        
        private Node node;
        
        private MapError status = MapError.DEFAULT;
        
        private app.gis.layer.DataSource layerLookup;
        
        public ProjectReader(Node node)
        {
            // Without a lookup, null is passed to every LayerConfigReader.parse call.
            this(node, null);
        }
        
        public ProjectReader(Node node, app.gis.layer.DataSource layerLookup)
        {
            this.node = node;
            this.layerLookup = layerLookup;
        }
        
        /**
         * Returns null when node is not an element, leaving status unchanged, or when any Layer
         * fails to parse, with status set from that layer's reader.
         */
        public Project read()
        {
            Project project = new Project();
            
            if ( ! readProperties(project))
            {
                return null;
            }
                        
            if (!readLayers(project, XmlUtils.getChildElements(node)))
            {
            	return null;
            }
            
            
            return project;
        }
        
        public MapError getStatus()
        {
            return status;
        }
        
        private boolean readProperties(Project project)
        {
            if (!XmlUtils.isElement(node))
                return false;

            Element root = (Element)node;            
            project.name = getAttribute(root, "name");
            // Missing numeric attributes fall back to "0", but an attribute that is present and
            // not a valid number makes parseInt or parseDouble throw NumberFormatException out of
            // read.
            project.srid = Integer.parseInt(getAttributeOrDefault(root, "srid", "0"));
            project.version = getAttribute(root, "version");            
            project.mapScale = Double.parseDouble(getAttributeOrDefault(root, "mapscale", "0"));
            project.centerX =Double.parseDouble(getAttributeOrDefault(root, "centerx", "0"));
            project.centerY = Double.parseDouble(getAttributeOrDefault(root, "centery", "0"));
            project.uid = getAttribute(root, "uid");
            // Only the text true, in any letter case, sets transparency; a missing attribute or
            // any other value, such as yes, gives false.
            project.mapTransparent = ("true".equalsIgnoreCase(getAttributeOrDefault(root, "maptransparent", "false")));
            return true;
        }

        private String getAttribute(Element element, String name)
        {
            // Missing attributes give an empty string rather than null, so name, version and uid
            // are never null after reading.
            return (element.hasAttribute (name) ? element.getAttribute (name) : "");            
        }
        
        private String getAttributeOrDefault(Element element, String name, String defaultValue)
        {
            return (element.hasAttribute (name) ? element.getAttribute (name) : defaultValue);
        }
                
        /**
         * Visits child elements in document order and ignores any tag other than Layer and
         * BackgroundLayers. The first Layer that fails to parse stops the loop and returns false,
         * and read then returns null instead of the partly filled project.
         */
        private boolean  readLayers(Project project, List<Element> children)
        {	
            for(Element element : children)
            {
                if (element.getTagName().equals("Layer"))
                {
                    LayerConfig.LayerConfigReader reader = new LayerConfig.LayerConfigReader();
                    LayerConfig layerConfig = reader.parse (element, layerLookup);
                    if (layerConfig == null)
                    {
                        this.status = reader.getError ();
                        return false;
                    }
                    else
                    {
                        project.layers.add (layerConfig);
                    }
                } else if (element.getTagName().equals("BackgroundLayers"))
				 {
						DataSource.DataSourceParser parser = new DataSource.DataSourceParser(element);
						List<DataSource> ls = parser.parseDataSources();
						project.backgroundLayers.addAll(ls);
				}
            }
            return true;
        }
    }
}
