#!/usr/bin/env bash
# Installs with apt-get what is missing and starts, on localhost, the servers the tests and
# example flows use. Logins are in README.md.
set -euo pipefail

packages=(mariadb-server postgresql vsftpd openssh-server redis-server redis-sentinel rabbitmq-server)
missing=()
for p in "${packages[@]}"; do
  dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# MariaDB on 3306 (the MySQL plugin's driver talks to it): user dp / dp, database demo.
service mariadb start >/dev/null
mysql -uroot -e "CREATE USER IF NOT EXISTS 'dp'@'localhost' IDENTIFIED BY 'dp';
  CREATE USER IF NOT EXISTS 'dp'@'127.0.0.1' IDENTIFIED BY 'dp';
  CREATE DATABASE IF NOT EXISTS demo;
  GRANT ALL ON *.* TO 'dp'@'localhost'; GRANT ALL ON *.* TO 'dp'@'127.0.0.1'; FLUSH PRIVILEGES;"

# PostgreSQL on 5432: user dp / dp, database demo with schema sales.
pg_ctlcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main start 2>/dev/null || true
until pg_isready -q -h localhost; do sleep 1; done
su postgres -c "psql -qtc \"SELECT 1 FROM pg_roles WHERE rolname='dp'\" | grep -q 1 || psql -qc \"CREATE USER dp SUPERUSER PASSWORD 'dp'\""
su postgres -c "psql -qtc \"SELECT 1 FROM pg_database WHERE datname='demo'\" | grep -q 1 || createdb -O dp demo"
su postgres -c "psql -d demo -qtc \"SELECT 1 FROM pg_namespace WHERE nspname='sales'\" | grep -q 1 || psql -d demo -qc \"CREATE SCHEMA sales AUTHORIZATION dp\""

# FTP (vsftpd, 21) and SFTP (OpenSSH, 22): system user dp / dp, who may write to /home/dp.
id dp >/dev/null 2>&1 || useradd -m -s /bin/bash dp
echo 'dp:dp' | chpasswd
# dq, whose password holds characters that a URL reserves, for the SFTP login test.
id dq >/dev/null 2>&1 || useradd -m -s /bin/bash dq
echo 'dq:d@q#/1' | chpasswd
cat > /etc/vsftpd.conf <<'CONF'
listen=YES
listen_address=127.0.0.1
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
pasv_enable=YES
pasv_min_port=40000
pasv_max_port=40100
secure_chroot_dir=/var/run/vsftpd/empty
pam_service_name=vsftpd
seccomp_sandbox=NO
CONF
mkdir -p /var/run/vsftpd/empty
pgrep -x vsftpd >/dev/null || (vsftpd /etc/vsftpd.conf >/dev/null 2>&1 &)
mkdir -p /run/sshd
pgrep -x sshd >/dev/null || /usr/sbin/sshd -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes
until (exec 3<>/dev/tcp/127.0.0.1/21) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null; do sleep 1; done

# Redis: standalone on 6379; a master on 6380 that a sentinel on 26379 watches under the name
# DATA_EXCHANGE_REDIS_MASTER; a cluster of three masters on 7001-7003. No password.
redis_dir=/var/lib/redis-services
mkdir -p "$redis_dir"
for port in 6379 6380 7001 7002 7003; do
  redis-cli -p "$port" ping >/dev/null 2>&1 && continue
  mkdir -p "$redis_dir/$port"
  cluster=()
  [ "$port" -ge 7000 ] && cluster=(--cluster-enabled yes --cluster-config-file "nodes-$port.conf")
  redis-server --port "$port" --bind 127.0.0.1 --dir "$redis_dir/$port" --save '' --appendonly no --daemonize yes "${cluster[@]}"
done
if ! redis-cli -p 26379 ping >/dev/null 2>&1; then
  printf 'port 26379\nbind 127.0.0.1\ndaemonize yes\nsentinel monitor DATA_EXCHANGE_REDIS_MASTER 127.0.0.1 6380 1\n' > "$redis_dir/sentinel.conf"
  redis-sentinel "$redis_dir/sentinel.conf"
fi
until redis-cli -p 7003 ping >/dev/null 2>&1 && redis-cli -p 26379 ping >/dev/null 2>&1; do sleep 1; done
if ! redis-cli -p 7001 cluster info | grep -q cluster_state:ok; then
  redis-cli -p 7001 cluster info | grep -q 'cluster_known_nodes:1' && \
    redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes >/dev/null
  until redis-cli -p 7001 cluster info | grep -q cluster_state:ok; do sleep 1; done
fi

# Kafka on 9092: one KRaft broker from Maven Central's kafka_2.13 (Debian has no Kafka).
if ! (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
  here="$(cd "$(dirname "$0")" && pwd)"
  mvn -B -q -f "$here/kafka/pom.xml" dependency:build-classpath -Dmdep.outputFile=/tmp/kafka-services.cp
  cp="$(cat /tmp/kafka-services.cp)"
  mkdir -p /var/lib/kafka-services
  [ -f /var/lib/kafka-services/meta.properties ] || java -cp "$cp" kafka.tools.StorageTool format \
    -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null | tail -1)" -c "$here/kafka/server.properties" >/dev/null 2>&1
  nohup java -Xmx512m -cp "$cp" kafka.Kafka "$here/kafka/server.properties" >/var/log/kafka-services.log 2>&1 &
  until (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; do sleep 1; done
fi

# RabbitMQ on 5672 with the management API on 15672: user dp / dp, administrator of vhost /.
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-plugins enable --offline rabbitmq_management >/dev/null
  rabbitmq-server -detached >/dev/null 2>&1
  # await_startup fails while the node has not yet reached epmd
  for i in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
fi
rabbitmqctl -q list_users | grep -q '^dp' || rabbitmqctl -q add_user dp dp
rabbitmqctl -q set_user_tags dp administrator
rabbitmqctl -q set_permissions -p / dp '.*' '.*' '.*'
until curl -sf -u dp:dp http://127.0.0.1:15672/api/overview >/dev/null; do sleep 1; done

# Kudu: a master on 7051 and a tablet server on 7050, from Maven Central's kudu-binary, which has
# Linux x86_64 binaries only (Debian has no Kudu). The cloud metadata lookups point at a closed
# local port.
if [ "$(uname -m)" != x86_64 ]; then
  echo "services.sh: kudu-binary has no $(uname -m) build; the Kudu server is not started" >&2
elif ! (exec 3<>/dev/tcp/127.0.0.1/7051) 2>/dev/null; then
  kudu_home=/var/lib/kudu-services/kudu-binary-1.17.1-linux-x86_64
  if [ ! -x "$kudu_home/bin/kudu-master" ]; then
    mkdir -p /var/lib/kudu-services
    mvn -B -q dependency:copy -Dartifact=org.apache.kudu:kudu-binary:1.17.1:jar:linux-x86_64 -DoutputDirectory=/var/lib/kudu-services
    (cd /var/lib/kudu-services && jar xf kudu-binary-1.17.1-linux-x86_64.jar kudu-binary-1.17.1-linux-x86_64)
    chmod +x "$kudu_home"/bin/*
  fi
  mkdir -p /var/lib/kudu-services/master /var/lib/kudu-services/tserver
  kudu_flags=(--webserver_enabled=false --logtostderr --unlock_unsafe_flags --time_source=system_unsync
    --cloud_aws_instance_id_url=http://127.0.0.1:1/ --cloud_azure_instance_id_url=http://127.0.0.1:1/
    --cloud_gce_instance_id_url=http://127.0.0.1:1/ --cloud_openstack_metadata_url=http://127.0.0.1:1/)
  export LD_LIBRARY_PATH="$kudu_home/lib" SASL_PATH="$kudu_home/lib/sasl2"
  nohup "$kudu_home/bin/kudu-master" --fs_wal_dir=/var/lib/kudu-services/master --rpc_bind_addresses=127.0.0.1:7051 \
    "${kudu_flags[@]}" >/var/log/kudu-master.log 2>&1 &
  nohup "$kudu_home/bin/kudu-tserver" --fs_wal_dir=/var/lib/kudu-services/tserver --rpc_bind_addresses=127.0.0.1:7050 \
    --tserver_master_addrs=127.0.0.1:7051 "${kudu_flags[@]}" >/var/log/kudu-tserver.log 2>&1 &
  until "$kudu_home/bin/kudu" tserver list 127.0.0.1:7051 2>/dev/null | grep -q 127.0.0.1:7050; do sleep 1; done
  unset LD_LIBRARY_PATH SASL_PATH
fi
