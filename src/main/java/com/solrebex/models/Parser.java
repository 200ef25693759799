/*
 * Turns JSON text or a stream into nested maps and lists by walking Jackson tokens with a stack of
 * State frames, one per open object or array. Each start token pushes a frame holding a new
 * HashMap or ArrayList, and field names and scalar values go into the top frame. Each end token
 * pops the frame, passes its container to a StructureHandler callback, and inserts whatever the
 * callback returns into the parent frame. When the outermost container closes, onParsingComplete
 * receives the root result and token reading stops. The AsyncTask wrapper runs the same parse in
 * doInBackground, off the UI thread, so the handler's callbacks run on that thread too.
 */
package com.solrebex.models;

import android.os.AsyncTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class Parser extends AsyncTask<String, Void, Void> {

    /**
     * Hooks called as containers close. The defaults return each container unchanged; a subclass
     * can return any other object, which then takes the container's place in its parent or becomes
     * the root result.
     */
    public static class StructureHandler {

        /**
         * The stack passed in has already had this map's own frame popped, so its top is the
         * parent frame, or the stack is empty when this map is the root.
         */
        public Object onMapComplete(Stack<State> state, Map<String, Object> map) {

            return map;
        }

        public Object onArrayComplete(Stack<State> state, List<Object> array) {

            return array;
        }

        /**
         * Called once per parse, with the root value, or with null when the input is null, empty
         * or fails to parse.
         */
        public void onParsingComplete(Object structure) {

            // Nothing to do here
        }
    }

    /**
     * One shared factory; each parse call creates its own JsonParser from it.
     */
    static final JsonFactory mJsonFactory = new MappingJsonFactory();

    public static class State {

        // region Static Types
        enum Type {
            Map,
            Array,
            None
        }
        // endregion

        // region Member Variables
        Object mStructure = null;
        /**
         * The last FIELD_NAME read inside this map, which insert uses as the key for the next
         * value; it stays null in an array frame.
         */
        String mCurrentPropertyName = null;
        /**
         * The parent's current property name at the moment this frame was pushed. It is null for
         * the root and for containers that are array elements; otherwise it is the key the
         * container will be stored under, e.g. "a" for the list in {"a":[1]}.
         */
        String mBoundToPropertyName = null;
        /**
         * Records whether mStructure is a map or a list; insert branches on it.
         */
        Type mParentType = Type.None;
        // endregion

        // region Constructors
        State(Object structure, String boundToPropertyName, Type parentType) {

            mStructure = structure;
            mBoundToPropertyName = boundToPropertyName;
            mParentType = parentType;
        }
        // endregion

        public Object getStructure() {

            return mStructure;
        }

        public String getBoundToPropertyName() {

            return mBoundToPropertyName;
        }

        public Type getParentType() {

            return mParentType;
        }
    }

    /**
     * A null string reports null at once. Parse and read errors are printed and swallowed, and
     * onParsingComplete then receives null.
     */
    public static void parse(String s, Parser.StructureHandler structureHandler)
            throws IllegalStateException {

        if(s == null) {

            // Nothing to parse
            structureHandler.onParsingComplete(null);
        } else {

            try {

                JsonParser jp = mJsonFactory.createJsonParser(s);

                jparse(jp, structureHandler);
            }
            catch (JsonParseException jpe) {

                jpe.printStackTrace();
                structureHandler.onParsingComplete(null);
            }
            catch (IOException ioex) {

                ioex.printStackTrace();
                structureHandler.onParsingComplete(null);
            }
        }
    }

    /**
     * Same flow as the String overload, reading from a stream instead; a null stream reports null
     * straight away.
     */
    public static void parse(InputStream inputStream, Parser.StructureHandler structureHandler)
            throws EOFException, IOException, IllegalStateException {
        if(inputStream == null) {

            // Nothing to parse
            structureHandler.onParsingComplete(null);
        } else {

            try {

                JsonParser jp = mJsonFactory.createJsonParser(inputStream);

                jparse(jp, structureHandler);
            }
            catch (JsonParseException jpe) {

                jpe.printStackTrace();
                structureHandler.onParsingComplete(null);
            }
            catch (IOException ioex) {

                ioex.printStackTrace();
                structureHandler.onParsingComplete(null);
            }
        }
    }

    /**
     * Adds a value to a frame's container: a map stores it under the last field name read, and a
     * list appends it.
     */
    private static void insert(State parserState, Object obj) {

        if (parserState.mParentType == State.Type.Map) {

            Map<String, Object> map = (Map<String, Object>) parserState.mStructure;

            map.put(parserState.mCurrentPropertyName, obj);
        }
        else if (parserState.mParentType == State.Type.Array) {

            List<Object> array = (List<Object>) parserState.mStructure;

            array.add(obj);
        }
    }

    /**
     * Trace for {"a":[1,2]}: START_OBJECT pushes a map frame, FIELD_NAME sets "a", and START_ARRAY
     * pushes a list frame bound to "a". Then 1 and 2 are appended. END_ARRAY pops the list,
     * onArrayComplete runs, and its result is put under "a". END_OBJECT pops the map, finds the
     * stack empty and hands the map to onParsingComplete.
     */
    private static void jparse(JsonParser jp, StructureHandler structureHandler)
            throws IllegalStateException, JsonParseException, IOException {

        Stack<State> parserState = new Stack<State>();

        // nextToken returns null at the end of input. For empty text this happens on the first
        // call, so the null branch below reports null.
        while(jp.nextToken() != JsonToken.NOT_AVAILABLE) {

            JsonToken jtok = jp.getCurrentToken();

            if(jtok == JsonToken.START_OBJECT) {

                // The bound name is read from the current top before pushing, so it is the key
                // this new container will occupy in its parent.
                parserState.push(new State(new HashMap<String, Object>(),
                        ((parserState.isEmpty()) ? null : parserState.peek().mCurrentPropertyName),
                        State.Type.Map));
            } else if (jtok == JsonToken.END_OBJECT) {

                State parserStateMap = parserState.pop();

                Object obj = structureHandler.onMapComplete(parserState,
                        (HashMap<String, Object>)parserStateMap.mStructure);

                // A non-empty stack means this object was nested; an empty one means it was the
                // root.
                if (!(parserState.empty())) {

                    insert(parserState.peek(), obj);
                }
                else {

                    structureHandler.onParsingComplete(obj);

                    // Stops at the root's end, so no tokens after the first complete value are
                    // read.
                    break;
                }
            } else if (jtok == JsonToken.START_ARRAY) {

                parserState.push(new State(new ArrayList<Object>(),
                        ((parserState.isEmpty()) ? null : parserState.peek().mCurrentPropertyName),
                        State.Type.Array));
            } else if (jtok == JsonToken.END_ARRAY) {

                State parserStateArray = parserState.pop();

                Object obj = structureHandler.onArrayComplete(parserState,
                        (List<Object>)parserStateArray.mStructure);

                if (!(parserState.empty())) {

                    insert(parserState.peek(), obj);
                } else {

                    structureHandler.onParsingComplete(obj);

                    break;
                }
            } else if (jtok == JsonToken.FIELD_NAME) {

                // Only records the key; the value that follows is inserted by its own token
                // branch.
                parserState.peek().mCurrentPropertyName = jp.getCurrentName();
            } else if (jtok == JsonToken.VALUE_NULL) {

                insert(parserState.peek(), null);
            } else if (jtok == JsonToken.VALUE_FALSE) {

                insert(parserState.peek(), false);
            } else if (jtok == JsonToken.VALUE_TRUE) {

                insert(parserState.peek(), true);
            } else if (jtok == JsonToken.VALUE_NUMBER_FLOAT) {

                // Stored as a Java float, so the value keeps only float precision.
                insert(parserState.peek(), jp.getFloatValue());
            } else if (jtok == JsonToken.VALUE_NUMBER_INT) {

                // Integers are read as int where they fit, else as a wider type.
                insert(parserState.peek(), jp.getNumberValue());
            } else if (jtok == JsonToken.VALUE_STRING) {

                insert(parserState.peek(), jp.getText());
            } else if (jtok == JsonToken.VALUE_EMBEDDED_OBJECT) {

                // Nothing to do for now
            } else if (jtok == null) {

                // Parsing is complete once the stream ends
                structureHandler.onParsingComplete(null);

                return;
            }
        }
    }

    // region Member Variables
    StructureHandler mStructureHandler;
    // endregion

    // region Constructors
    public Parser(StructureHandler structureHandler) {

        // Kept for doInBackground, which passes it to parse.
        mStructureHandler = structureHandler;
    }
    // endregion

    @Override
    protected Void doInBackground(String... params) {

        try {

            // Only the first argument is parsed. parse handles parse and read errors itself, so
            // only IllegalStateException reaches this catch.
            parse(params[0], mStructureHandler);
        }
        catch (IllegalStateException exc) {

            exc.printStackTrace();
        }

        // The task yields no result value; the outcome goes to the handler instead.
        return null;
    }
}
