/**
 * Holds one script value as a type tag plus text, number and flag views.
 */
class Operand
{

    byte type;
    StringBuffer text;
    int number;
    boolean flag;

    public Operand()
    {
        text = new StringBuffer();
        type = 0;
        number = 0;
        flag = false;
    }
}
