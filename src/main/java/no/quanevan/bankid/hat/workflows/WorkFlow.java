package no.quanevan.bankid.hat.workflows;

import java.lang.reflect.Field;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATOperations;
import no.quanevan.bankid.hat.exception.HATException;

/**
 * Superclass for all the HAT work flows.
 */
public abstract class WorkFlow extends ActivityMappings implements HATOperations
{
    /**
     * An index pointing to the current state in the states array.
     */
    protected int currentStateIndex = -1;

    /**
     * The states that need to be executed.
     */
    protected int[] states = null;

    /**
     * Returns the current operation.
     */
    public int getCurrentOperation()
    {
        // Throws ArrayIndexOutOfBoundsException until getNextOperation has advanced the index from
        // -1.
        return states[currentStateIndex];
    }

    /**
     * Returns the current operation in human readable form.
     */
    public String getCurrentOperationName()
    {
        int currentState = getCurrentOperation();

        try
        {
            // Searches the public fields of HATOperations for one whose value equals the code. The
            // first match wins if two constants share a value.
            Field fields[] = HATOperations.class.getFields();
            for (int i = 0; i < fields.length; i++)
            {
                // A field that cannot be read as an int throws. The exception is caught outside
                // the loop, so the search stops there and the number is returned instead.
                if (fields[i].getInt(null) == currentState)
                {
                    return fields[i].getName();
                }
            }
        }
        catch (Throwable t)
        {
            // No we're not interested.
        }

        // Cannot find the name, return the operation number.
        return "" + currentState;
    }

    /**
     * Returns the next operation.
     */
    public int getNextOperation()
    {
        // At the end of the array the index stays where it is and -1 is returned. Repeated calls
        // keep returning -1.
        if ((currentStateIndex + 1) < states.length)
        {
            currentStateIndex += 1;
            return states[currentStateIndex];
        }
        else
        {
            return ILLEGAL_OPERATION;
        }
    }

    /**
     * Returns true if we're executing the last operation.
     *
     * @return true if we're executing the last operation.
     */
    public boolean isLastOperation()
    {
        // Before the first step the index is -1, so this is false unless the states array is
        // empty.
        int maxIndex = states.length - 1;
        return (currentStateIndex >= maxIndex);
    }

    public Activity getActivity() throws HATException
    {
        // Can return null when the current code has no entry in ActivityMappings.
        return super.getActivity(getCurrentOperation());
    }
}
