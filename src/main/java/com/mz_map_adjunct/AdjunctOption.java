/*
 * Holds one attachment option as an enabled flag, display text and value, all passed to the
 * constructor; afterwards only the text can be changed.
 */
package main.java.com.mz_map_adjunct;

public class AdjunctOption {

    public AdjunctOption(boolean enabled, String text, String value, int type) {
        this.enabled = enabled;
        this.text = text;
        this.value = value;
    }
    private String text;

    public void setText(String text) {
        this.text = text;
    }
    private boolean enabled = false;
    private String value;

    public String getText() {
        return text;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public String getValue() {
        return value;
    }
    
}
