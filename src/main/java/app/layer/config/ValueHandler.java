/*
 * Accepts double, int or boolean values through overloads whose bodies are empty.
 */
package app.layer.config;

class ValueHandler
{
    public void handle(double value)
    {
        
    }
    
    public void handle(int value)
    {
        
    }
    
    public void handle(boolean value)
    {
        
    }
}
