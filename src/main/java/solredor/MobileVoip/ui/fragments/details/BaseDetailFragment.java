package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Base of the screens shown in a detail pane (login, compose message, contact details, debug
 * settings, overview, event list).
 */
abstract public class BaseDetailFragment extends BaseFragment {
}
