#!/usr/bin/env bash
# Starts what Mobile Clinic talks to on this machine: MariaDB with the request queue's schema,
# Elasticsearch 2.4.6 (its distribution, fetched from Maven Central into .services/), and the
# stand-in for the Android device with its Appium server (stubs/device.py, given example/screens.xml
# or the screens file named as the first argument). Charles is started by the program itself.
set -e
cd "$(dirname "$0")"
mkdir -p .services
service mariadb start
mysql < src/main/resources/schema.sql
if ! curl -s localhost:9200 > /dev/null; then
	if [ ! -d .services/elasticsearch-2.4.6 ]; then
		mvn -q -B dependency:copy -Dartifact=org.elasticsearch.distribution.tar:elasticsearch:2.4.6:tar.gz \
			-DoutputDirectory=.services
		tar xzf .services/elasticsearch-2.4.6.tar.gz -C .services
	fi
	ES_GC_OPTS=" " .services/elasticsearch-2.4.6/bin/elasticsearch -d -Des.insecure.allow.root=true
	for i in $(seq 60); do curl -s localhost:9200 > /dev/null && break; sleep 1; done
fi
curl -s 'localhost:9200/_cluster/health?wait_for_status=yellow&timeout=60s' > /dev/null
listening() { (exec 3<> /dev/tcp/127.0.0.1/4723) 2> /dev/null; }
if ! listening; then
	nohup python3 stubs/device.py "${1:-example/screens.xml}" > .services/device.log 2>&1 &
	for i in $(seq 20); do listening && break; sleep 0.5; done
fi
echo "MariaDB, Elasticsearch and the device stand-in are up"
