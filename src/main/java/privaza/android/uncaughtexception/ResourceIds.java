/*
 * Holds two int resource ids in nested classes, each assigned once in a static initializer when
 * its class is first used.
 */
package privaza.android.uncaughtexception;

/**
 * Resource ids used by this package.
 */
public final class ResourceIds 
{
    public static final class LayoutResources
    {
        public static final int layoutValue;

        static
        {
            layoutValue = 2131558549;
        }
    }

    public static final class IdResources
    {
        public static final int idValue;

        static
        {
            idValue = 2131362099;
        }
    }
}
