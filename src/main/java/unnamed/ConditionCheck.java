package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.io.Connection;

public class ConditionCheck {
    public int evaluate() {
        return 0;
    }
    public void read(ScriptReader a0) {
        
    }
}
