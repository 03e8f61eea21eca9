package it.evviria.adaptica.baseadaptica.dialog

import it.evviria.adaptica.baseadaptica.R

/**
 * Tells that the 2WIN's cloud (AI) package is installed.
 */
class CloudPackageIstalledDialog : PackageNotInstalledDialog() {

    override val titleRes = R.string.cloud_package_installed_title
    override val messageRes = R.string.cloud_package_installed_message

    companion object {
        fun newInstance() = CloudPackageIstalledDialog()
    }
}
