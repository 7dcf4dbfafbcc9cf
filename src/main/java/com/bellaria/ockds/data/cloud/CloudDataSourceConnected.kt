package com.bellaria.ockds.data.cloud
