package com.veltanix.sdk.product.operations
