/*
 * A spinner that starts with no item selected and shows its prompt text in place of a selection.
 * setAdapter wraps the given adapter in a dynamic proxy, then uses reflection to set AdapterView's
 * hidden next and current selected positions to INVALID_POSITION. When the spinner then asks for
 * the view at that negative position, the proxy's handler inflates a dropdown row holding the
 * prompt; every other call passes through to the wrapped adapter.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import solredor.SmartVoip.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends AppCompatSpinner {

    private Context context;

    public NoDefaultSpinner(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
        context = arg0;
    }

    public NoDefaultSpinner(Context arg0, AttributeSet arg1, int arg2) {
        super(arg0, arg1, arg2);
        context = arg0;
    }

    /**
     * The proxy implements only SpinnerAdapter, so getAdapter returns the proxy, which can't be
     * cast to the original adapter class.
     */
    protected SpinnerAdapter wrapAdapter(SpinnerAdapter spinnerAdapter) {
        return (SpinnerAdapter) Proxy.newProxyInstance(spinnerAdapter.getClass().getClassLoader(),
                new Class[] { SpinnerAdapter.class }, new SpinnerAdapterHandler(
                        spinnerAdapter));
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(wrapAdapter(adapter));
        // Runs after super.setAdapter so the invalid position overwrites whatever selection it
        // left; reflection failures are rethrown as RuntimeException.
        try {
            Method setNextSelectedPositionInt = AdapterView.class.getDeclaredMethod(
                    "setNextSelectedPositionInt", int.class);
            setNextSelectedPositionInt.setAccessible(true);
            setNextSelectedPositionInt.invoke(this, AdapterView.INVALID_POSITION);
            Method setSelectedPositionInt = AdapterView.class.getDeclaredMethod(
                    "setSelectedPositionInt", int.class);
            setSelectedPositionInt.setAccessible(true);
            setSelectedPositionInt.invoke(this, AdapterView.INVALID_POSITION);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected class SpinnerAdapterHandler implements InvocationHandler {

        protected SpinnerAdapter adapter;

        protected Method getViewMethod;

        protected SpinnerAdapterHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                // Looked up once so invoke can spot getView calls by Method equality.
                this.getViewMethod = SpinnerAdapter.class.getMethod(
                        "getView", new Class[] { int.class, View.class,
                                ViewGroup.class });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getViewOrPrompt(int position, View convertView, ViewGroup parent) {
            if (position < 0) { // ask for the prompt view
                TextView prompt = (TextView) ((LayoutInflater)getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.dropdown_item,   // simple dropdown textview
                        parent, false);
                prompt.setText(getPrompt());                    // set the prompt
                return prompt;
            }
            else {
                return adapter.getView(position, convertView, parent);
            }
        }

        /**
         * Only getView with a negative position is intercepted; e.g. getView(-1, ...) returns the
         * prompt row while getView(0, ...) and all other methods go to the adapter.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            try {
                return method.equals(getViewMethod) && ((Integer)(args[0])).intValue() < 0 ?
                        getViewOrPrompt(((Integer)(args[0])).intValue(), (View)args[1], (ViewGroup)(args[2]))
                        : method.invoke(adapter, args);
            } catch (InvocationTargetException e) {
                // Unwraps the adapter's own exception so callers see it instead of the reflection
                // wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }
}
